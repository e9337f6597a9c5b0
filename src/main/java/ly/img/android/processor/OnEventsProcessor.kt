/*
 * Generates Java event-dispatch glue at build time from functions annotated with @OnEvent, running
 * as a KSP symbol processor. In each round, process walks the annotated functions and groups Java
 * source fragments by enclosing class in a sorted map. From that map it writes one
 * $<Class>_EventAccessor class per class and one AccessorCollection class that registers the
 * accessors of the round. When the isFinalEventProcessing option is set, it also gathers the
 * declarations of two fixed packages and writes the SDK_INIT, SDK_INIT_UI_STATE and
 * IMGLYEventAccessors entry points plus a Kotlin _IMGLYInternalConfig_ object. All Java output
 * passes through writeClassFile, which strips the | margins and records the source files each
 * output depends on.
 */
package ly.img.android.processor

import com.google.devtools.ksp.closestClassDeclaration
import com.google.devtools.ksp.containingFile
import com.google.devtools.ksp.getKotlinClassByName
import com.google.devtools.ksp.isInternal
import com.google.devtools.ksp.isPrivate
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.sun.jdi.InternalException
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.TreeMap
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import ly.img.android.pesdk.annotations.OnEvent
import org.intellij.lang.annotations.Language

@Suppress("SpellCheckingInspection", "UNUSED_VALUE")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
class OnEventsProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
    private val options: Map<String, String>,
) : SymbolProcessor {

    /**
     * Per-key accumulator for generated Java. Several annotated functions can map to the same key,
     * so their snippets are appended to one instance rather than replacing each other.
     */
    private class AccessorValues {
        @Language("JAVA")
        var methodName = ""

        /**
         * Java text that grows with +=. Under an event key it becomes a lambda body, under
         * "Variables" it becomes class-level fields, and under "initCalls" it becomes the body of
         * initCall.
         */
        @Language("JAVA")
        var methodSource = ""
    }

    private fun getElementThreadTypeByAnnotation(elem: KSAnnotationReader<KSFunctionDeclaration>): ThreadType {
        return when {
            elem.hasSymbolAnnotation("androidx.annotation.AnyThread") -> ThreadType.Synchrony
            elem.hasSymbolAnnotation("androidx.annotation.UiThread") -> ThreadType.MainThread
            elem.hasSymbolAnnotation("androidx.annotation.MainThread") -> ThreadType.MainThread
            elem.hasSymbolAnnotation("androidx.annotation.WorkerThread") -> ThreadType.WorkerThread
            else -> ThreadType.Synchrony
        }
    }

    inner class Config(element: KSAnnotationReader<KSFunctionDeclaration>) {
        /**
         * Event names listed in the annotation's value array. One annotated function can subscribe
         * to several events.
         */
        var eventNames = element.getAnnotationArrayValue<String>(OnEvent::value.name)

        var doInitCall: Boolean = element.getAnnotationValue(OnEvent::doInitCall.name, false)
        var triggerDelay: Int = element.getAnnotationValue(OnEvent::triggerDelay.name, 0)
        var ignoreReverts: Boolean = element.getAnnotationValue(OnEvent::ignoreReverts.name, false)
    }

    /**
     * Runs once per KSP round. It first fills javaMap and potentialElements from all annotated
     * functions, then writes one accessor per class and the round's collection, and only then,
     * when the option is set, writes the aggregate entry points. It never defers symbols, so the
     * returned list is empty.
     */
    override fun process(resolver: Resolver): List<KSAnnotated> {
        // Accepts loose spellings such as "YES" or "on". A missing option yields false.
        val isFinalEventProcessing = isVariantOfTrue(options["isFinalEventProcessing"])
        val elements = resolver.getAnnotatedElements<KSFunctionDeclaration>(OnEvent::class)

        // Outer key is the enclosing class's qualified name. Inner keys are
        // "<event>.<interfaceName>", "Variables" or "initCalls". Both maps are TreeMaps, so the
        // generated output comes out in a stable sorted order.
        val javaMap = TreeMap<String, TreeMap<String, AccessorValues>>()
        // Annotated functions per class, kept so generated files can be tied to the source files
        // they came from.
        val potentialElements = TreeMap<String, LinkedHashSet<KSFunctionDeclaration>>()

        // Functions with no enclosing class, such as top-level ones, are skipped entirely.
        elements.forEach { elem ->
            val classDeclaration = elem.symbol.closestClassDeclaration() ?: return@forEach

            val classSignature = classDeclaration.qualifiedName!!.asString()
            val threadType = getElementThreadTypeByAnnotation(elem)

            val accessorValuesByKey = javaMap.getOrPut(classSignature) { TreeMap() }
            val config = Config(elem)
            // Each parameter becomes a state-model lookup by its resolved type. For example, (a:
            // x.Foo, b: x.Bar) becomes "caller.getStateModel(x.Foo.class),
            // caller.getStateModel(x.Bar.class)".
            val accessorParams = elem.symbol.parameters.joinToString(", ") {
                "caller.getStateModel(${it.type.resolve().declaration.qualifiedName?.asString()}.class)"
            }

            // A private or internal function aborts the whole round with an AnnotationException.
            // This check runs after the class entry was already added to javaMap, but the throw
            // leaves process, so that entry is never written.
            if (elem.symbol.isPrivate()) {
                throw AnnotationException(elem.symbol, "Your @OnEvent annotated function is `private fun` which is not allowed. Please make it `public` or `protected`.")
            }
            if (elem.symbol.isInternal()) {
                throw AnnotationException(elem.symbol, "Your @OnEvent annotated function is `internal fun` which is not allowed. Please make it `public` or `protected`.")
            }

            // The direct invocation. For fun onX(a: x.Foo) it reads
            // "object.onX(caller.getStateModel(x.Foo.class));". It relies on a local named object
            // existing in every template it is pasted into.
            @Language("JAVA")
            var methodCall =
                "object.${elem.symbol.simpleName.asString()}(${accessorParams});"
            // With a delay, the real call moves into a static TimeOutCallback field named after
            // the function, stored under "Variables". The event handler then only schedules that
            // field. For example, triggerDelay 300 on onX yields "caller.setTimeOut(300, object,
            // onX);".
            if (config.triggerDelay > 0) {
                val result = accessorValuesByKey.getOrPut("Variables") { AccessorValues() }
                val tickMethodsName = elem.symbol.simpleName.asString()
                result.methodSource += """
                |    private final static EventSetInterface.TimeOutCallback $tickMethodsName = (caller, rawObject) -> {     
                |       final $classSignature object = ($classSignature) rawObject;
                |       $methodCall
                |    };
                """
                methodCall = """
                |               caller.setTimeOut(${config.triggerDelay}, object, $tickMethodsName);
                """
            }

            val useReverts = LinkedHashSet<String>()


            // Appends the call to the bucket for every listed event on this function's thread
            // type. Functions of one class sharing an event and thread therefore run in the order
            // they were visited.
            config.eventNames.forEach { event: String ->

                val result = accessorValuesByKey.getOrPut("$event.${threadType.interfaceName}") { AccessorValues() }
                result.methodName = "${'$'}callEvent_${event.replace('.', '_')}${threadType.suffixName}"
                // With ignoreReverts, this call alone is skipped whenever the event fires as a revert.
                result.methodSource += if (config.ignoreReverts) {
                    "if (!isRevert) { $methodCall }\n    "
                } else {
                    methodCall
                }
            }

            // Init calls need at least one event name; otherwise the joined condition below would
            // be empty and produce "if ()".
            if (config.doInitCall && config.eventNames.isNotEmpty()) {
                // Calls that should trigger once if one of the events is fired
                val result = accessorValuesByKey.getOrPut("initCalls") { AccessorValues() }
                // For events ["A","B"] this yields caller.hasInitCall("A") ||
                // caller.hasInitCall("B"), so a single match runs the call.
                val callCheck = config.eventNames.joinToString(" || ") { """caller.hasInitCall("$it")""" }
                // Only MainThread functions are posted through ThreadUtils.runOnMainThread.
                // Synchrony and WorkerThread functions run inline inside initCall.
                val runCall = when (threadType) {
                    ThreadType.MainThread -> """
                |               ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                |                   @Override
                |                   public void run() {
                |                      $methodCall      
                |                   }
                |               });
                    """
                    ThreadType.Synchrony -> """
                |               $methodCall
                    """
                    ThreadType.WorkerThread -> """
                |               $methodCall
                    """
                }
                // The line holding $runCall has no | margin and stays as it is under trimMargin.
                // The fragment's own | lines are trimmed in the same single pass inside
                // writeClassFile.
                result.methodSource += """
                |        if ($callCheck) {
                $runCall
                |        }"""
            }

            useReverts.forEach { event: String ->

                val result =
                    accessorValuesByKey.getOrPut("$event.${ThreadType.Synchrony.interfaceName}") { AccessorValues() }
                result.methodName = "${'$'}callEvent_${event.substringBefore(".").replace('.', '_')}${ThreadType.Synchrony.suffixName}"
                result.methodSource += methodCall

            }
            // Recorded after all fragments were built. This ties every class key in javaMap to at
            // least one symbol here.
            potentialElements.getOrPut(classSignature) { LinkedHashSet() }.add(elem.symbol)
        }
        // Emits one accessor class per enclosing class, in the same package, named
        // $<SimpleName>_EventAccessor. For example, "a.b.Foo" gives a.b.$Foo_EventAccessor.
        javaMap.forEach { (classSignature, value) ->
            val className = parseClassName(classSignature)
            val packageName = parsePackageName(classSignature)
            val accessorClassName = "\$" + className + "_EventAccessor"

            // Only the event keys remain; the two special buckets are spliced in separately below.
            val eventNames = value
                .keys
                .filter { key -> key != "initCalls" && key != "Variables" }

            val values = value["Variables"]
            val processedElements = potentialElements[classSignature]
            if (processedElements != null) {
                // The delayed-call fields must sit at class level so the static lambdas below can
                // reference them.
                val methodSource = values?.methodSource ?: ""
                // For every thread type, emits a static TreeMap named after the type's id, its
                // get…Calls override, and a static block with one put per event key ending in that
                // type's interfaceName.
                val rawCalls = ThreadType.values().joinToString("") { threadType ->

                    val enumName = threadType.id
                    val interFaceName = threadType.id.cap()
                    val calls = eventNames
                        .filter { eventNameKey -> eventNameKey.endsWith(".${threadType.interfaceName}") }
                        .joinToString("") { eventNameKey ->

                            val eventName = eventNameKey.substringBeforeLast(".")

                            // The event name is everything before the last dot, so dotted names
                            // survive. For example, key "Editor.Changed.I" is registered as
                            // "Editor.Changed".
                            val methodSource = value[eventNameKey]?.methodSource ?: ""
                            """
                |        ${enumName}Calls.put("$eventName", (caller, rawObject, isRevert) -> {
                |               final $className object = ($className) rawObject;
                |               $methodSource
                |        });
    """
                        }

                    """
                |    private static final TreeMap<String, Call> ${enumName}Calls = new TreeMap<>();
                |    @NonNull @Override public Map<String, Call> get${interFaceName}Calls() { return ${enumName}Calls; }
                |    static {
    $calls
                |    };
"""
                }

                val initCalls = value["initCalls"]
                // With no doInitCall functions this is empty, and initCall becomes a lambda that
                // only casts the object.
                val initMethodSource = initCalls?.methodSource ?: ""

                val file = """
                |package $packageName;
                |
                |import java.util.TreeMap;
                |import java.util.Map;
                |
                |import androidx.annotation.NonNull;
                |
                |import ly.img.android.pesdk.utils.ThreadUtils;
                |import ly.img.android.pesdk.backend.model.EventSetInterface;
                |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
                |
                |public class $accessorClassName implements EventAccessorInterface {
                |
                |    $methodSource
                |
$rawCalls
                |
                |    private static Call initCall = (caller, rawObject, isRevert) -> {
                |        final $className object = ($className) rawObject;
                |        $initMethodSource
                |    };
                |    @NonNull @Override public Call getInitCall() { return initCall; }
                | 
                |}
                |"""

                // The annotated functions of this class become the file's dependencies, so edits
                // to their source files affect this output.
                writeClassFile(
                    classSignature = packageName + "." + accessorClassName,
                    source = file,
                    *processedElements.toTypedArray()
                )
            } else {
                // Both maps are filled in the same loop iteration, so this branch is not expected
                // to run.
                throw InternalException("No ProcessedElements for $classSignature so $accessorClassName should not be created.")
            }
        }

        // Runs every round. It returns the qualified name of the collection it wrote, or null when
        // no class had @OnEvent functions.
        val accessorCollectionClass = createEventCollectionClass(javaMap, potentialElements)
        if (isFinalEventProcessing) {
            // This branch itself generates _IMGLYInternalConfig_. Once that class is visible to
            // the resolver, the aggregate files below are not written again.
            if (resolver.getKotlinClassByName("ly.img.android.sdk._IMGLYInternalConfig_") == null) {

                // Collections and init classes are discovered by package, which includes those
                // from other modules on the classpath.
                val eventAccessorCollection =
                    resolver.getDeclarationsFromPackage(ACCESSOR_COLLECTION_PACKAGE).toList()
                val initClasses = resolver.getDeclarationsFromPackage(INIT_COLLECTION_PACKAGE).toList()

                // Each discovered class gets one static init(stateHandler) call; the order follows
                // the resolver's declaration list.
                val initCalls = initClasses.joinToString("") { initClass ->
                    """
           |        ${initClass.simpleName.asString()}.init(stateHandler);
"""
                }
                writeClassFile(
                    classSignature = "$INIT_COLLECTION_PACKAGE.SDK_INIT",
                    source = """
           |package $INIT_COLLECTION_PACKAGE;
           |
           |import java.util.TreeMap;
           |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
           |import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
           |public class SDK_INIT {
           |    public static void init(Object object) {
           |        SettingsHolderInterface stateHandler = (SettingsHolderInterface) object;
$initCalls
           |     }
           |}
            """.trimIndent(),
                    *initClasses.toTypedArray()
                )

                // Each init class is loaded only to run its static initializer; forceInit ignores
                // classes that cannot be found.
                val uiStateCall = initClasses.joinToString("") { initClass ->
                    """
           |        forceInit(${initClass.simpleName.asString()}.class);
"""
                }
                writeClassFile(
                    classSignature = "$INIT_COLLECTION_PACKAGE.SDK_INIT_UI_STATE",
                    source = """
           |package $INIT_COLLECTION_PACKAGE;
           |
           |public class SDK_INIT_UI_STATE {
           |    public static void init() {
$uiStateCall
           |    }
           |
           |    private static <T> void forceInit(Class<T> klass) {
           |        try {
           |            Class.forName(klass.getName(), true, klass.getClassLoader());
           |        } catch (ClassNotFoundException e) {
           |        }
           |    }
           |}
            """.trimIndent(),
                    *initClasses.toTypedArray()
                )

                val putEvents = eventAccessorCollection.joinToString("") { eventInstanceClass ->
                    """
           |        typedEventWrapper.putAll(${eventInstanceClass.qualifiedName!!.asString()}.eventWrapper);
"""
                }
                // The collection written in this same round is added explicitly. With no @OnEvent
                // functions this round, nothing extra is added.
                val lastEvents = if (accessorCollectionClass != null)
                    """
           |        typedEventWrapper.putAll($accessorCollectionClass.eventWrapper);
""" else ""

                // Exposes the map both untyped (eventWrapper) and typed (typedEventWrapper). Both
                // names point to the same HashMap instance, so putAll through either fills both.
                writeClassFile(
                    classSignature = "ly.img.android.sdk.IMGLYEventAccessors",
                    source = """
           |package ly.img.android.sdk;
           |
           |import java.util.HashMap;
           |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
           |public class IMGLYEventAccessors {
           |    public static Object eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
           |    public static HashMap<Class<?>, EventAccessorInterface> typedEventWrapper = (HashMap<Class<?>, EventAccessorInterface>) eventWrapper;
           |    static {
$putEvents$lastEvents 
           |    }
           |    public static void init(Object object) {
           |        ly.img.internal.sdk_init.SDK_INIT.init(object);
           |    }
           |
           |    public static void initUiStatePanels() {
           |        ly.img.internal.sdk_init.SDK_INIT_UI_STATE.init();
           |    }
           |}
            """.trimIndent(),
                    *eventAccessorCollection.toTypedArray()
                )

                // Missing options fall back to "0.0.0" and empty paths. They are pasted verbatim
                // into Kotlin string literals.
                val versionName = options["versionName"] ?: "0.0.0"
                val pesdkLicensePath = options["pesdkLicensePath"] ?: ""
                val vesdkLicensePath = options["vesdkLicensePath"] ?: ""

                // Written as a Kotlin file with ALL_FILES dependencies, unlike the Java outputs,
                // which go through writeClassFile.
                OutputStreamWriter(
                    codeGenerator.createNewFile(
                        Dependencies.ALL_FILES,
                        "ly.img.android.sdk",
                        "_IMGLYInternalConfig_",
                        "kt"
                    )
                ).use { out ->
                    // language=kt
                    out.write(
                        """
            @file:Suppress("MayBeConstant") // Const not possible because this class overrides a header only file
            package ly.img.android.sdk
            
            @Suppress("ClassName")
            object _IMGLYInternalConfig_ {
                @JvmField val versionName: String = "$versionName"
                @JvmField val pesdkLicensePath: String = "$pesdkLicensePath"
                @JvmField val vesdkLicensePath: String = "$vesdkLicensePath"
            }
            """.trimIndent()
                    )
                    out.flush()
                }
            }
        }
        return emptyList()
    }

    private fun createEventCollectionClass(
        javaMap: TreeMap<String, TreeMap<String, AccessorValues>>,
        potentialElements: Map<String, Set<KSAnnotated>>
    ): String? {
        // With nothing collected, no class is written and null tells process to omit lastEvents.
        if (javaMap.isEmpty()) return null
        val classSignatures = javaMap.keys

        // Only the simple names, in the TreeMap's order of qualified names, feed the hash. The
        // same set of classes therefore always produces the same collection name.
        val hash = classSignatures.joinToString("") { parseClassName(it) + "\n" }.toSha256Hash()
        val accessorCollectionName = "AccessorCollection_$hash"
        // The union of all annotated functions becomes the dependency set. A class without an
        // entry contributes the shared empty set.
        val processedElements =
            classSignatures.map { classSignature ->
                potentialElements[classSignature] ?: emptyElementSet
            }.flatten().toTypedArray()

        val classSignature =
            "$ACCESSOR_COLLECTION_PACKAGE.$accessorCollectionName"

        // Registers a fresh accessor instance under each class literal. For example, "a.b.Foo"
        // gives eventWrapper.put(a.b.Foo.class, new a.b.$Foo_EventAccessor()).
        val addPuts = classSignatures.joinToString("") { classSignature ->
            """
               |        eventWrapper.put($classSignature.class, new ${parsePackageName(classSignature)}.${'$'}${parseClassName(classSignature)}_EventAccessor());
"""
        }

        writeClassFile(
            classSignature = classSignature,
            source = """
               |package $ACCESSOR_COLLECTION_PACKAGE;
               |import java.util.HashMap;
               |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
               |public class $accessorCollectionName {
               |    public static HashMap<Class<?>, EventAccessorInterface> eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
               |    static {
$addPuts
               |    }
               |}
            """.trimIndent(),
            *processedElements
        )

        return classSignature
    }

    /**
     * Purely textual; trailing empty segments are dropped first. For example, "a.b.Foo" gives
     * "Foo", and "Foo" gives "Foo".
     */
    private fun parseClassName(classPath: String): String {
        val pack = classPath.split(".").dropLastWhile { it.isEmpty() }
        return pack[pack.size - 1]
    }

    /**
     * Joins every segment except the last with dots. For example, "a.b.Foo" gives "a.b", and a
     * name without dots gives "".
     */
    private fun parsePackageName(classPath: String): String {
        val pack = classPath.split(".").dropLastWhile { it.isEmpty() }
        var packageName = ""
        run {
            var i = 0
            val l = pack.size - 1
            while (i < l) {
                packageName += if (i == 0) pack[i] else "." + pack[i]
                i++
            }
        }
        return packageName
    }

    private fun writeClassFile(
        classSignature: String,
        @Language("JAVA")
        source: String,
        vararg elements: KSAnnotated,
    ) {
        // Declarations without a containing file are dropped, and the set removes duplicates when
        // several functions share one source file.
        val files = elements.mapNotNull { it.containingFile }.toSet()
        try {
            // The file is registered as aggregating (true), and its package and name come from
            // splitting classSignature at the last dot.
            OutputStreamWriter(
                codeGenerator.createNewFile(
                    Dependencies(true, *files.toTypedArray()),
                    parsePackageName(classSignature),
                    parseClassName(classSignature),
                    "java"
                )
            ).use { out ->
                out.write(source.trimMargin())
                out.flush()
            }
        } catch (e: IOException) {
            // Write errors are ignored
        }
    }

    companion object {
        /**
         * Package scanned for classes whose static init(stateHandler) SDK_INIT calls and whose
         * loading SDK_INIT_UI_STATE forces.
         */
        const val INIT_COLLECTION_PACKAGE = "ly.img.internal.sdk_init"

        /**
         * Package where each round's AccessorCollection class is written and where the final round
         * looks for all of them.
         */
        const val ACCESSOR_COLLECTION_PACKAGE =
            "ly.img.autogenerated.sdk_event_accessors"

        /**
         * Shared and never added to; used only as a fallback when reading potentialElements.
         */
        val emptyElementSet = LinkedHashSet<KSAnnotated>()

        private val VARIANTS_OF_TRUE =
            arrayOf("true", "yes", "1", "on", "enabled", "enable", "active", "activated")

        /**
         * Case-insensitive match against the list, lowercased with the English locale. For
         * example, "Enabled" gives true, "2" gives false, and null gives false.
         */
        fun isVariantOfTrue(value: String?): Boolean {
            return VARIANTS_OF_TRUE.contains(value?.lowercase(Locale.ENGLISH))
        }
    }
}
