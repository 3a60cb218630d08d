package io.ktor.ide.actions.test.route

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.codeInsight.CodeInsightUtil
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.codeInsight.actions.ReformatCodeProcessor
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.ide.util.PropertiesComponent
import com.intellij.java.JavaBundle
import com.intellij.microservices.url.UrlResolveRequest
import com.intellij.microservices.url.inlay.UrlPathInlayAction
import com.intellij.microservices.url.inlay.UrlPathInlayHint
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.microservices.utils.URL_INLAY_ACTION_TRIGGERED_EVENT
import com.intellij.microservices.utils.URL_INLAY_GENERATE_TEST_ACTION_ID
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.externalSystem.autoimport.ProjectRefreshAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.JVMElementFactories
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPackage
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.impl.source.PostprocessReformattingAspect
import com.intellij.refactoring.suggested.endOffset
import com.intellij.refactoring.suggested.startOffset
import com.intellij.testIntegration.TestFramework
import com.intellij.testIntegration.TestIntegrationUtils
import com.intellij.testIntegration.createTest.CreateTestAction
import com.intellij.testIntegration.createTest.CreateTestUtils
import com.intellij.util.IncorrectOperationException
import io.ktor.ide.ACCEPTABLE_SCHEMES
import io.ktor.ide.KtorFusCollectors
import io.ktor.ide.KtorStarterBundle
import io.ktor.ide.KtorStarterIcons
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.RequestMethod
import io.ktor.ide.actions.test.KtorMultiRouteTestDialog
import io.ktor.ide.actions.test.KtorMultiRouteTestGenerator
import io.ktor.ide.actions.test.KtorTestFramework
import io.ktor.ide.actions.test.TestActionsUtils
import io.ktor.ide.actions.test.TestGenerationSource
import io.ktor.ide.actions.test.TestGenerationTarget
import io.ktor.ide.actions.test.module.ModuleMethodDescriptor
import io.ktor.ide.detectMaxKotlinVersion
import io.ktor.ide.detectMaxKtorVersion
import io.ktor.ide.fullPresentation
import io.ktor.ide.hasKtorLibrary
import io.ktor.ide.inspections.ExtractApplicationModuleDialog
import io.ktor.ide.uniqueAndSorted
import io.ktor.ide.updates.migration.step.depToString
import io.ktor.ide.updates.migration.step.stringToDep
import java.awt.event.MouseEvent
import java.util.Locale
import javax.swing.Icon
import org.jetbrains.kotlin.idea.base.facet.KotlinFacetUtils
import org.jetbrains.kotlin.idea.base.util.ProjectStructureUtils
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UFile
import org.jetbrains.uast.getUastParentOfType

/**
 * Subclasses only provide the dialog factories declared below; the whole generation pipeline lives
 * here.
 */
abstract class GenerateRouteTestAction : UrlPathInlayAction {
    override fun getIcon(): Icon = KtorStarterIcons.Ktor

    override fun getName(): String = KtorStarterBundle.message("ktor.generate.route.test.action")

    /**
     * Offered only when every scheme of the hinted URL is in ACCEPTABLE_SCHEMES and the file's
     * module has a Ktor library; a context with no schemes passes the first check, because `all`
     * on an empty collection is true.
     */
    override fun isAvailable(file: PsiFile, urlPathInlayHint: UrlPathInlayHint): Boolean {
        return urlPathInlayHint.context.schemes.all { it in ACCEPTABLE_SCHEMES }
            && hasKtorLibrary(module = ModuleUtilCore.findModuleForPsiElement(file))
    }

    override fun actionPerformed(
        file: PsiFile,
        editor: Editor,
        urlPathContext: UrlPathContext,
        mouseEvent: MouseEvent
    ) {
        // Uses the PSI element at the caret, not at the mouse position; if there is none, the
        // action stops before the usage event is logged.
        val elementAtCaret = file.findElementAt(editor.caretModel.offset) ?: return

        URL_INLAY_ACTION_TRIGGERED_EVENT.log(file.project, URL_INLAY_GENERATE_TEST_ACTION_ID)

        invoke(editor, elementAtCaret, urlPathContext)
    }
    /**
     * Does nothing when the element belongs to no module, since test roots and dependencies are
     * all resolved per module.
     */
    internal fun invoke(editor: Editor, element: PsiElement, urlPathContext: UrlPathContext) {
        val moduleForPsiElement = ModuleUtilCore.findModuleForPsiElement(element) ?: return
        generateTestFromUrlPathContext(editor, element, moduleForPsiElement, urlPathContext)
    }


    private fun getMethods(urlPathContext: UrlPathContext): List<String> = urlPathContext.methods

    private fun generateTestFromUrlPathContext(
        editor: Editor,
        element: PsiElement,
        module: Module,
        urlPathContext: UrlPathContext
    ) {
        val srcDir = element.containingFile.containingDirectory
        val srcPackage = JavaDirectoryService.getInstance().getPackage(srcDir)

        val propertiesComponent = PropertiesComponent.getInstance(module.project)
        val testModule = CreateTestAction.suggestModuleForTests(module.project, module)!!
        val testRootUrls = CreateTestUtils.computeTestRoots(testModule)
        // The question is asked only when the test module has neither test roots nor suitable test
        // root URLs, and the user has not already agreed for this project; agreeing is stored
        // under CREATE_KTOR_TEST_IN_THE_SAME_ROOT, so the prompt appears once.
        if (testRootUrls.isEmpty() && CreateTestUtils.computeSuitableTestRootUrls(testModule)
                .isEmpty() && !propertiesComponent.getBoolean(
                CREATE_KTOR_TEST_IN_THE_SAME_ROOT
            )
        ) {
            val ok = Messages.showOkCancelDialog(
                module.project,
                JavaBundle.message("dialog.message.create.test.in.the.same.source.root"),
                JavaBundle.message("dialog.title.no.test.roots.found"),
                Messages.getQuestionIcon()
            )
            // Cancelling aborts the whole action, so no dialog or file change follows.
            if (ok != Messages.OK) return
            propertiesComponent.setValue(CREATE_KTOR_TEST_IN_THE_SAME_ROOT, true)
        }

        // Requests with the same method and path collapse into one, so two hints for GET /users
        // count as one request and take the single-test path; an empty list takes the multi-test
        // branch.
        val requests = urlPathContext.resolveRequests.distinctBy { it.method to it.path }
        val generatedTestsCount = if (requests.size == 1) {
            if (generateSingleTest(editor, element, module, srcPackage, requests.single())) 1 else 0
        } else {
            generateMultipleTests(editor, element, module, srcPackage, requests)
        }

        // The usage event is logged once per action, however many tests were produced.
        if (generatedTestsCount > 0) {
            KtorFusCollectors.KTOR_FUS_EVENT_TEST_GENERATED.log(TestGenerationSource.ACTION, TestGenerationTarget.ROUTE)
        }
    }

    private fun generateSingleTest(
        editor: Editor,
        element: PsiElement,
        module: Module,
        srcPackage: PsiPackage?,
        request: UrlResolveRequest
    ): Boolean {
        // A request without a method ends the action before any dialog. Otherwise the first
        // character is kept and the rest lowercased, so "POST" becomes "Post".
        val methodName = with(request.method ?: return false) {
            this[0] + drop(1).lowercase(Locale.getDefault())
        }
        val route = request.path.fullPresentation

        val dialog = createTestDialog(module.project, route, methodName)
        // Closing the dialog without OK generates nothing.
        if (!dialog.showAndGet()) return false

        var testIsGenerated = false // for FUS metrics
        val project = editor.project ?: return false
        // Name resolution and file generation run inside one command, so the user can undo them as
        // a single step.
        CommandProcessor.getInstance().executeCommand(project, {
            // names that are not plain identifiers are wrapped in backticks
            val testFunctionName = if (dialog.testName.matches(Regex("[a-zA-Z]([a-zA-Z0-9_])*"))) {
                // The regex requires a leading letter, so "testUsers" is used as is, while "1st
                // test" or "get users" gets backticks.
                dialog.testName
            } else {
                "`${dialog.testName}`"
            }

            // Returns the short name of the nearest enclosing UAST class, e.g.
            // "com.example.Routes" gives "Routes", or null for top-level code.
            fun PsiElement.getUClassName(): String? {
                getUastParentOfType<UClass>()?.qualifiedName?.let { fqName ->
                    return StringUtil.getShortName(fqName)
                }
                return null
            }

            // For top-level routes the file name is used instead, so routing in Application.kt
            // yields the test class ApplicationTest.
            val className: String = element.getUClassName()
                ?: element.getUastParentOfType<UFile>()!!.sourcePsi.virtualFile.nameWithoutExtension

            val testClassName = "${className}Test"

            // Finds or creates the application module extension that the test will install; the
            // extract dialog lets the user turn inline routing into such a function. This is null
            // when the element has no UAST parent.
            val moduleMethod = element.getUastParentOfType<UElement>()?.let {
                TestActionsUtils.findOrCreateApplicationModuleExtension(
                    it, createExtractMethodDialog(project)
                )
            }
            // A missing package becomes the empty string, and the same value is passed as both
            // source and destination package, so the test mirrors the route's package.
            val srcPkg = srcPackage?.qualifiedName ?: ""
            testIsGenerated = generateTestForRoute(
                testClassName,
                testFunctionName,
                module,
                srcPkg,
                srcPkg,
                request.path.fullPresentation,
                request.method ?: "GET",
                moduleMethod,
                true
            )
        }, CodeInsightBundle.message("intention.create.test"), this)
        // Stays false if the command did not run its block or generation failed.
        return testIsGenerated
    }

    private fun generateMultipleTests(
        editor: Editor,
        element: PsiElement,
        module: Module,
        srcPackage: PsiPackage?,
        requests: List<UrlResolveRequest>
    ): Int {
        // Captured because `this` inside the anonymous object below would refer to the generator,
        // not to this action.
        val routeAction = this
        val multiRouteGenerator = object : KtorMultiRouteTestGenerator() {
            override fun getRouteAction() = routeAction

            override fun createDialog(
                project: Project,
                moduleName: String,
                mappings: List<KtorUrlMapping>,
                srcPackage: PsiPackage?
            ): KtorMultiRouteTestDialog {
                return createMultiRouteTestDialog(project, moduleName, mappings, srcPackage)
            }

        }

        // Each deduplicated request becomes a KtorUrlMapping tied to the clicked element;
        // uniqueAndSorted gives the dialog a stable order.
        val mappings = requests.map { KtorUrlMapping(it.path, RequestMethod.of(it.method), element = element) }
            .uniqueAndSorted()

        // Same class-name lookup as in generateSingleTest, with a file-name fallback for top-level
        // code.
        fun PsiElement.getUClassName(): String? {
            getUastParentOfType<UClass>()?.qualifiedName?.let { fqName ->
                return StringUtil.getShortName(fqName)
            }
            return null
        }

        val className: String = element.getUClassName()
            ?: element.getUastParentOfType<UFile>()!!.sourcePsi.virtualFile.nameWithoutExtension

        // Here the module extension is resolved before the command starts, so any extract dialog
        // is shown outside the undoable step.
        val moduleMethod = element.getUastParentOfType<UElement>()?.let {
            TestActionsUtils.findOrCreateApplicationModuleExtension(it, createExtractMethodDialog(element.project))
        }

        var generatedTestsCount = 0
        // The generator's returned count becomes the result; it stays 0 if the block does not run.
        CommandProcessor.getInstance().executeCommand(module.project, {
            generatedTestsCount = multiRouteGenerator.generateRouteTests(
                module,
                editor,
                mappings,
                className,
                srcPackage,
                moduleMethod
            )
        }, CodeInsightBundle.message("intention.create.test"), this)
        return generatedTestsCount
    }

    /**
     * Dialog for a single route; its testName result becomes the test function name.
     */
    abstract fun createTestDialog(project: Project, route: String, methodName: String): KtorRouteTestDialog
    abstract fun createExtractMethodDialog(project: Project): ExtractApplicationModuleDialog

    abstract fun createMultiRouteTestDialog(
        project: Project,
        moduleName: String,
        mappings: List<KtorUrlMapping>,
        srcPackage: PsiPackage?
    ): KtorMultiRouteTestDialog

    /**
     * Runs inside the write action opened by generateTestForRoute and returns true only once the
     * method is inserted and its placeholder selected.
     */
    private fun generateTest(
        testClassName: String,
        fileTemplateDescriptor: FileTemplateDescriptor,
        targetDirectory: PsiDirectory,
        module: Module,
        framework: TestFramework,
        testName: String,
        requestPath: String,
        requestMethodName: String,
        srcPackage: String,
        dstPackage: String,
        moduleMethod: ModuleMethodDescriptor?,
        optimizeImports: Boolean
    ): Boolean {
        // Falls back to major version 1 when no Ktor version can be detected; the template and
        // method text both depend on this value.
        val maxKtorVersion = detectMaxKtorVersion(module)?.major ?: 1

        // A null result from template creation means no class could be created, and nothing else
        // is attempted.
        val targetClass = TestActionsUtils.createTestClassFromCodeTemplate(
            testClassName,
            fileTemplateDescriptor,
            targetDirectory,
            srcPackage,
            dstPackage,
            moduleMethod,
            maxKtorVersion
        ) ?: return false

        val targetFile = targetClass.containingFile
        // Opens the new file in an editor with the caret at the class's opening brace; this editor
        // receives the inserted method.
        val editor = CodeInsightUtil.positionCursorAtLBrace(module.project, targetFile, targetClass)

        var methodName = testName
        val existingMethodNames = targetClass.methods.map { it.name }.toHashSet()
        var idx = 0
        // Appends a counter until the name is free: with "testRoot" and "testRoot0" already
        // present, the loop tries "testRoot0" and settles on "testRoot1".
        while (methodName in existingMethodNames) {
            methodName = testName + idx++
        }
        val testMethodText = TestActionsUtils.createTestMethodText(
            framework, module.project, methodName, requestPath, requestMethodName, moduleMethod, maxKtorVersion
        )

        val elementFactory = JVMElementFactories.getFactory(targetClass.language, targetClass.project)
        // Parses the generated text to read back the method's name; a parse failure or a missing
        // factory gives an empty prefix.
        val methodPrefix = try {
            elementFactory?.createMethodFromText(testMethodText, targetClass)?.name ?: ""
        } catch (e: IncorrectOperationException) {
            ""
        }

        targetClass.methods.forEach {
            existingMethodNames.add(StringUtil.decapitalize(StringUtil.trimStart(it.name, methodPrefix)))
        }

        if (!generateMethod(testMethodText, targetClass, editor!!)) return false

        // The last occurrence is the newly inserted placeholder, since the method goes in just
        // before the class's closing brace. Selecting it lets the user type over it at once;
        // without it, false is returned even though the method is already in the file.
        val bodyIdx = editor.document.text.lastIndexOf(TODO_BODY)
        if (bodyIdx == -1) return false
        editor.caretModel.currentCaret.moveToOffset(bodyIdx)
        editor.caretModel.currentCaret.setSelection(bodyIdx, bodyIdx + TODO_BODY.length)

        editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)

        // Dependencies are added only after the test text is in place, using the same detected
        // major version as the template.
        installTestDependenciesIfAbsent(module, maxKtorVersion)
        if (optimizeImports) {
            OptimizeImportsProcessor(module.project, targetFile).run()
        }
        return true
    }

    /**
     * Multiplatform modules are left unchanged.
     */
    private fun installTestDependenciesIfAbsent(module: Module, ktorMajorVersion: Int) {
        if (KotlinFacetUtils.isMultiPlatformModule(module)) return
        
        // Ktor 2 and later use the "-jvm" artifact, so a detected 2.x version gives
        // io.ktor:ktor-server-test-host-jvm at that version; with no detected Ktor version no Ktor
        // test dependency is added.
        val ktorTestDep = detectMaxKtorVersion(module)?.let {
            stringToDep(
                if (ktorMajorVersion >= 2) KTOR_DEPENDENCY_STRING_200 else KTOR_DEPENDENCY_STRING,
                it.toString()
            )
        }
        val kotlinTestDep = detectMaxKotlinVersion(module)?.let {
            stringToDep(KOTLIN_DEPENDENCY_STRING, it.toString())
        }

        val tests = listOfNotNull(ktorTestDep, kotlinTestDep)

        val project = module.project
        val dependencyModifier = DependencyModifierService.getInstance(project)
        // Declared and wanted dependencies are compared as strings through depToString, so an
        // artifact already declared is not added again.
        val installedDeps = dependencyModifier.declaredDependencies(module).map { depToString(it.coordinates) }
        
        // Gradle modules get the testImplementation configuration and Maven modules the test
        // scope; any other build system ends here without changes.
        val targetConfiguration = when {
          ProjectStructureUtils.isGradleModule(module) -> "testImplementation"
          ProjectStructureUtils.isMavenModule(module) -> "test"
          else -> return
        }

        // Adds each missing dependency, and the project is refreshed only when at least one was
        // added, which avoids a needless import.
        val anyDependenciesInstalled = tests.filterNot { depToString(it) in installedDeps }.onEach {
            dependencyModifier.addDependency(module, UnifiedDependency(it, targetConfiguration))
        }.any()
        if (anyDependenciesInstalled) {
            ProjectRefreshAction.refreshProject(module.project)
        }
    }

    private fun generateMethod(methodText: String, targetClass: UClass, editor: Editor): Boolean {
        val psiTargetClass = targetClass.sourcePsi ?: return false

        val project = psiTargetClass.project
        val documentManager = PsiDocumentManager.getInstance(project)
        // endOffset - 1 is the class's closing brace, so the text lands inside the class body.
        val offset = psiTargetClass.endOffset - 1
        editor.document.insertString(offset, methodText)
        // The commit syncs PSI with the edited document; the reformat below works on PSI and would
        // miss the new text without it.
        documentManager.commitDocument(editor.document)

        // reformat the containing file
        val styleManager = CodeStyleManager.getInstance(psiTargetClass.project)
        val psiTargetFile = psiTargetClass.containingFile
        styleManager.reformatRange(
            psiTargetFile,
            psiTargetFile.startOffset,
            psiTargetFile.endOffset
        )
        // A second, whole-file reformat pass runs after the range reformat.
        ReformatCodeProcessor(psiTargetClass.containingFile, false).run()
        return true
    }

    /**
     * Single-test entry point and shared generation path; returns false when no target directory
     * is chosen or generation fails.
     */
    internal fun generateTestForRoute(
        testClassName: String,
        testName: String,
        module: Module,
        srcPackage: String,
        dstPackage: String,
        requestPath: String,
        requestMethod: String,
        moduleMethod: ModuleMethodDescriptor?,
        optimizeImports: Boolean
    ): Boolean {
        // Only the exact string "WEBSOCKET" selects the WebSocket protocol; every other method,
        // including lowercase variants, uses HTTP.
        val protocol = when (requestMethod) {
            "WEBSOCKET" -> KtorTestFramework.Protocol.WEB_SOCKET
            else -> KtorTestFramework.Protocol.HTTP
        }
        val ktorMajorVersion = detectMaxKtorVersion(module)?.major ?: 1
        val testFramework = KtorTestFramework(protocol, ktorMajorVersion)
        // The user may cancel directory selection, which ends generation with false before any
        // write.
        val selectedDirectory =
            CreateTestUtils.selectTargetDirectory(dstPackage, module.project, module) ?: return false
        val fileTemplateDescriptor = TestIntegrationUtils.MethodKind.TEST_CLASS.getFileTemplateDescriptor(testFramework)
        var isGenerated = false
        // Formatting is postponed until the block ends, and the write action is required because
        // generateTest changes documents and PSI.
        PostprocessReformattingAspect.getInstance(module.project).postponeFormattingInside {
            ApplicationManager.getApplication().runWriteAction {
                isGenerated =
                    generateTest(
                        testClassName,
                        fileTemplateDescriptor!!,
                        selectedDirectory,
                        module,
                        testFramework,
                        testName,
                        requestPath,
                        requestMethod,
                        srcPackage,
                        dstPackage,
                        moduleMethod,
                        optimizeImports
                    )
            }
        }
        return isGenerated
    }

    /**
     * Project-level property key storing the user's consent to put tests in the source root.
     */
    private val CREATE_KTOR_TEST_IN_THE_SAME_ROOT = "create.ktor.test.in.the.same.root"
    /**
     * Placeholder the generated method text is expected to contain; generateTest searches for it
     * and selects it.
     */
    private val TODO_BODY = "TODO(\"Please write your test here\")"
    private val KTOR_DEPENDENCY_STRING = "io.ktor:ktor-server-test-host"
    /**
     * Artifact name for Ktor 2 and later, i.e. io.ktor:ktor-server-test-host-jvm.
     */
    private val KTOR_DEPENDENCY_STRING_200 = "$KTOR_DEPENDENCY_STRING-jvm"
    /**
     * Added together with the Ktor test host, at the module's detected Kotlin version.
     */
    private val KOTLIN_DEPENDENCY_STRING = "org.jetbrains.kotlin:kotlin-test-junit"

}
