/*
 * Checks the plugin end to end by writing a small C++ library tree and a build script into a temp
 * dir, loading it with GradleCommand.load and running generator tasks with GradleCommand.run, then
 * matching the text of the generated IDE files. Every project gets the same two sources,
 * src/main/cpp/lib.cpp and src/main/public/lib.h, so expected paths and file lists are fixed.
 * Tests that need a second project nest it in a subdirectory of the per-test temp dir. The static
 * block points user.home at a temp dir once for the whole class, so state written there by one
 * test is seen by later ones.
 */
package sybelix.gradle.cppidegenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.tasks.properties.TaskScheme;
import org.gradle.api.problems.internal.Problem;
import org.gradle.internal.reflect.DefaultTypeValidationContext;
import org.gradle.nativeplatform.TargetMachineFactory;
import org.gradle.nativeplatform.toolchain.NativeToolChainRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applies the plugin by its id to small C++ trees and runs its tasks through GradleCommand.
 */
public class PluginImplTest
{
    /**
     * Build scripts are made by appending ide blocks to this; it applies cpp-library, which is
     * what makes the plugin add its extension.
     */
    private static final String Header = "apply plugin: 'cpp-library'\napply plugin: 'sybelix.cpp-ide-generator'\n";
    /**
     * FLAG gets a null value and DEBUG_LEVEL the string 2 on every binary's compile task; the
     * NetBeans test expects FLAG written as "FLAG= " and the KDevelop test as "FLAG=1".
     */
    private static final String Macros = "library { binaries.configureEach { compileTask.get().macros.put('FLAG', null); compileTask.get().macros.put('DEBUG_LEVEL', '2') } }\n";

    /**
     * Shared by every test in the class; the qtCreator test writes a profiles file below it.
     */
    private static final File UserHome;

    /**
     * Runs once when the class loads, before any test method, and the property it sets holds for
     * the whole JVM.
     */
    static
    {
        // Qt Creator reads its profiles below user.home; no test may see the real one.
        try
        {
            UserHome = Files.createTempDirectory("user-home").toFile();
        }
        catch(IOException e)
        {
            // A static initializer cannot throw a checked exception, so it is wrapped; the class
            // then fails to initialize and no test runs.
            throw new IllegalStateException(e);
        }
        System.setProperty("user.home", UserHome.getPath());
    }

    /**
     * JUnit gives each test method a fresh directory.
     */
    @TempDir
    File dir;

    @Test
    public void applyingAddsExtensionOnlyToCppBuildsAndNoTasksByDefault() throws IOException
    {
        // Only loads and evaluates the build, so these checks see configuration, not task output.
        Project project = project(dir, Header);

        assertNotNull(project.getExtensions().findByName("ide"));
        // No ide flag is set, so neither generate nor clean tasks may exist.
        assertTrue(project.getTasks().getNames().stream().noneMatch(it -> it.startsWith("generateIde") || it.startsWith("cleanIde")));

        // Without a C++ plugin the extension must not be added.
        Project plain = project(new File(dir, "plain"), "apply plugin: 'sybelix.cpp-ide-generator'\n");

        assertNull(plain.getExtensions().findByName("ide"));
    }

    @Test
    public void eclipse() throws IOException
    {
        // cpp-library plus maven-publish is the only combination here that should produce publish
        // targets.
        Project project = generate(dir, Header + "apply plugin: 'maven-publish'\nide { eclipse = true }\n", "generateIdeEclipse");
        String dotProject = read(dir, ".project");
        String cproject = read(dir, ".cproject");

        assertTrue(dotProject.contains("<name>" + project.getName() + "</name>"));
        assertTrue(dotProject.contains("<value>org.eclipse.cdt.core.GCCErrorParser;</value>"));
        assertTrue(cproject.contains("<pathentry kind=\"mac\" name=\"__cplusplus\" path=\"\" value=\"201402L\"/>"));
        // lines keeps just the matching lines, so this asserts there is exactly one include entry
        // and one source entry.
        assertEquals(Collections.singletonList("\t\t<pathentry base-path=\"" + project.getName() + "\" include=\"src/main/public\" kind=\"inc\" path=\"\"/>"), lines(cproject, "kind=\"inc\""));
        assertEquals(Collections.singletonList("\t\t<pathentry kind=\"src\" path=\"src/main\"/>"), lines(cproject, "kind=\"src\""));
        assertTrue(cproject.contains("<pathentry kind=\"out\" path=\"build\"/>"));
        assertTrue(cproject.contains("<target name=\"Release\""));
        assertTrue(cproject.contains("<target name=\"Publish\"") && cproject.contains("<target name=\"PublishLocal\""));

        // Publish targets need both a library and maven-publish.
        File unpublished = new File(dir, "unpublished");
        // Library without maven-publish: no publish targets.
        generate(unpublished, Header + "ide { eclipse = true }\n", "generateIdeEclipse");
        assertFalse(read(unpublished, ".cproject").contains("Publish"));

        File application = new File(dir, "application");
        // maven-publish with an application instead of a library: still no publish targets.
        generate(application, "apply plugin: 'cpp-application'\napply plugin: 'maven-publish'\napply plugin: 'sybelix.cpp-ide-generator'\nide { eclipse = true }\n", "generateIdeEclipse");
        assertFalse(read(application, ".cproject").contains("Publish"));
    }

    @Test
    public void visualCppFor64BitWindowsDefinesBothWindowsMacros() throws IOException
    {
        // Registers a VisualCpp tool chain so a Windows x86-64 target can be generated by a
        // hand-made task instead of through the extension.
        Project project = project(dir, Header + "model { toolChains { visualCpp(VisualCpp) } }\n");
        NativeToolChainRegistry toolChains = ((ProjectInternal)project).getModelRegistry().realize("toolChains", NativeToolChainRegistry.class);
        TaskEclipse task = project.getTasks().create("generateWindowsEclipse", TaskEclipse.class);
        task.initialize(project, project.getExtensions().getByType(TargetMachineFactory.class).getWindows().getX86_64(), toolChains.getByName("visualCpp"), false);
        GradleCommand.run(project, "generateWindowsEclipse");

        // Both macros must be present and on adjacent lines, _WIN32 first.
        assertTrue(read(dir, ".cproject").contains("<pathentry kind=\"mac\" name=\"_WIN32\" path=\"\" value=\"1\"/>\n\t\t<pathentry kind=\"mac\" name=\"_WIN64\" path=\"\" value=\"1\"/>"));
    }

    @Test
    public void qtCreator() throws IOException
    {
        // The profile id is static, so the case without a profile goes first.
        File noProfile = new File(dir, "noProfile");
        // No profiles file exists yet under UserHome, so this run sees no profile.
        generate(noProfile, Header + "ide { qtCreator = true }\n", "generateIdeQtCreator");
        String name = noProfile.getName();

        assertEquals("[General]\n", read(noProfile, name + ".creator"));
        // Order is header, source, then build.gradle; the run below adds settings.gradle and
        // gradle.properties only because they then exist.
        assertEquals("src/main/public/lib.h\nsrc/main/cpp/lib.cpp\nbuild.gradle\n", read(noProfile, name + ".files"));
        assertEquals("src/main/public\n", read(noProfile, name + ".includes"));
        assertEquals("#define __cplusplus 201402L\n", read(noProfile, name + ".config"));
        assertFalse(new File(noProfile, name + ".creator.shared").exists());

        // One value sits before the Profile.Default variable and one after it; the expected id
        // shows the value after the variable is used, with the spaces inside the braces dropped.
        write(UserHome, ".config/QtProject/qtcreator/profiles.xml",
                "  <value type=\"QString\">{before-marker}</value>\n  <variable>Profile.Default</variable>\n  <value type=\"QString\">{ ab-12 }</value>\n");
        // Empty files are enough for them to be listed.
        write(dir, "settings.gradle", "");
        write(dir, "gradle.properties", "");
        Project project = generate(dir, Header + "ide { qtCreator = true }\n", "generateIdeQtCreator");

        assertEquals("src/main/public/lib.h\nsrc/main/cpp/lib.cpp\nbuild.gradle\nsettings.gradle\ngradle.properties\n", read(dir, project.getName() + ".files"));
        String shared = read(dir, project.getName() + ".creator.shared");
        assertTrue(shared.contains("<value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">{ab-12}</value>"));
        assertFalse(shared.contains("before-marker"));
    }

    @Test
    public void netBeans() throws IOException
    {
        // A second header directory; its header is expected before the public one in every list.
        write(dir, "src/main/headers/impl.h", "");
        Project project = generate(dir, Header + Macros + "ide { netBeans = true }\n", "generateIdeNetBeans");
        String config = read(dir, "nbproject/configurations.xml");

        assertTrue(read(dir, "nbproject/project.xml").contains("<name>" + project.getName() + "</name>"));
        assertTrue(config.contains("      <itemPath>src/main/headers/impl.h</itemPath>\n      <itemPath>src/main/public/lib.h</itemPath>\n"));
        assertTrue(config.contains("      <itemPath>src/main/cpp/lib.cpp</itemPath>\n"));
        assertTrue(config.contains("      <itemPath>build.gradle</itemPath>\n"));
        // Must appear exactly twice, so adding or dropping a copy of the include block fails.
        assertEquals(2, count(config, "              <pElem>src/main/headers</pElem>\n              <pElem>src/main/public</pElem>\n"));
        // Macros come sorted by name: D (68) and F (70) sort before _ (95), so __cplusplus is
        // last.
        assertEquals(2, count(config, "              <Elem>DEBUG_LEVEL=2</Elem>\n              <Elem>FLAG= </Elem>\n              <Elem>__cplusplus=201402L</Elem>\n"));
        assertEquals(2, count(config, "<item path=\"src/main/cpp/lib.cpp\""));
    }

    @Test
    public void kdevelop() throws IOException
    {
        write(dir, "src/main/headers/impl.h", "");
        Project project = generate(dir, Header + Macros + "ide { kdevelop = true }\n", "generateIdeKDevelop");
        // Two files: the root one holds the project name, the one under .kdev4 holds defines and
        // includes.
        String config = read(dir, ".kdev4/" + project.getName() + ".kdev4");

        assertTrue(read(dir, project.getName() + ".kdev4").contains("Name=" + project.getName() + "\n"));
        assertTrue(config.contains("[CustomDefinesAndIncludes][ProjectPath0][Defines]\nDEBUG_LEVEL=2\nFLAG=1\n__cplusplus=201402L\n"));
        // Relative include dirs are made absolute against the working directory.
        assertTrue(config.contains("[CustomDefinesAndIncludes][ProjectPath0][Includes]\n1=" + new File("src/main/headers").getAbsolutePath() + "/\n2="
                + new File("src/main/public").getAbsolutePath() + "/\n"));
    }

    @Test
    public void generateIdeRunsEnabledIdesAndCleanIdeRemovesTheirFiles() throws IOException
    {
        Project project = project(dir, Header + "ide { eclipse = true; netBeans = true; kdevelop = true }\n");
        // Snapshot of top-level entries, which already include src and build.gradle; after
        // cleanIde the set must match again, so generated directories such as nbproject must go
        // too.
        Set<String> before = new HashSet<>(Arrays.asList(dir.list()));

        // names casts each dependency to Task, so this also fails if a dependency was registered
        // as a name or provider.
        assertEquals(new HashSet<>(Arrays.asList("generateIdeEclipse", "generateIdeNetBeans", "generateIdeKDevelop")), names(project.getTasks().getByName("generateIde").getDependsOn()));
        assertEquals(new HashSet<>(Arrays.asList("cleanIdeEclipse", "cleanIdeNetBeans", "cleanIdeKDevelop")), names(project.getTasks().getByName("cleanIde").getDependsOn()));

        // GradleCommand runs each dependency before its dependent, so the three generators run
        // here.
        GradleCommand.run(project, "generateIde");
        assertTrue(new File(dir, ".cproject").exists() && new File(dir, "nbproject/project.xml").exists() && new File(dir, project.getName() + ".kdev4").exists());

        GradleCommand.run(project, "cleanIde");
        assertEquals(before, new HashSet<>(Arrays.asList(dir.list())));
    }

    @Test
    public void autoGenerateWiresCompileAndClean() throws IOException
    {
        Project project = project(dir, Header + "ide { eclipse = true; autoGenerate = true }\n");

        // compileDebugCpp comes from cpp-library; autoGenerate must hook generation before
        // compiling and cleanup into clean.
        assertTrue(project.getTasks().getByName("compileDebugCpp").getDependsOn().contains(project.getTasks().getByName("generateIde")));
        assertTrue(project.getTasks().getByName("clean").getDependsOn().contains(project.getTasks().getByName("cleanIde")));

        // Same build without autoGenerate must leave both tasks unwired.
        Project manual = project(new File(dir, "manual"), Header + "ide { eclipse = true }\n");

        assertFalse(manual.getTasks().getByName("compileDebugCpp").getDependsOn().contains(manual.getTasks().getByName("generateIde")));
        assertFalse(manual.getTasks().getByName("clean").getDependsOn().contains(manual.getTasks().getByName("cleanIde")));
    }

    @Test
    public void unitTestSourcesAreGenerated() throws IOException
    {
        write(dir, "src/test/cpp/lib_test.cpp", "int main() { return 0; }\n");
        // Runs the aggregate task rather than the NetBeans task itself.
        generate(dir, Header + "apply plugin: 'cpp-unit-test'\nide { netBeans = true }\n", "generateIde");

        // The test source must be listed right after the main source.
        assertTrue(read(dir, "nbproject/configurations.xml").contains("      <itemPath>src/main/cpp/lib.cpp</itemPath>\n      <itemPath>src/test/cpp/lib_test.cpp</itemPath>\n"));
    }

    @Test
    public void gradleFindsNoProblemInTaskTypes() throws IOException
    {
        TaskScheme scheme = ((ProjectInternal)project(dir, Header)).getServices().get(TaskScheme.class);

        for(Class<?> type : Arrays.asList(TaskEclipse.class, TaskQtCreator.class, TaskNetBeans.class, TaskKDevelop.class))
        {
            DefaultTypeValidationContext context = DefaultTypeValidationContext.withRootType(type, false);
            scheme.getMetadataStore().getTypeMetadata(type).visitValidationFailures(null, context);

            // Problems are mapped to their labels so a failure prints them; every task type must
            // report none.
            assertEquals(Collections.emptyList(), context.getProblems().stream().map(Problem::getContextualLabel).collect(Collectors.toList()));
        }
    }

    /**
     * Rewrites the two fixed sources and build.gradle each call, creating missing parents, then
     * loads and evaluates.
     */
    private static Project project(File projectDir, String buildScript) throws IOException
    {
        write(projectDir, "src/main/cpp/lib.cpp", "int f() { return 1; }\n");
        write(projectDir, "src/main/public/lib.h", "int f();\n");
        write(projectDir, "build.gradle", buildScript);

        return GradleCommand.load(projectDir);
    }

    /**
     * Loads the project and runs only the one named task plus its dependencies.
     */
    private static Project generate(File projectDir, String buildScript, String taskName) throws IOException
    {
        Project project = project(projectDir, buildScript);
        GradleCommand.run(project, taskName);
        return project;
    }

    /**
     * Creates parent directories and overwrites any existing file, in UTF-8.
     */
    private static void write(File base, String path, String text) throws IOException
    {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole file as UTF-8 so results compare against literal strings.
     */
    private static String read(File base, String path) throws IOException
    {
        return new String(Files.readAllBytes(new File(base, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Splits on newline only; lines that do not contain part are dropped.
     */
    private static List<String> lines(String text, String part)
    {
        return Arrays.stream(text.split("\n")).filter(it -> it.contains(part)).collect(Collectors.toList());
    }

    private static int count(String text, String part)
    {
        // Pattern.quote keeps dots and other characters in part literal, and limit -1 keeps
        // trailing empty pieces, so a match at the very end still counts: "xAyA" split on "A"
        // gives three pieces, two matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static Set<String> names(Set<Object> tasks)
    {
        // Throws ClassCastException if any dependency is not a Task object.
        return tasks.stream().map(it -> ((Task)it).getName()).collect(Collectors.toSet());
    }
}
