/*
 * Collects, from C++ components and one binary, the sources, headers, build scripts and include
 * directories as project-relative paths, plus preprocessor macros, so that subclasses can write
 * them out as IDE project files. The plugin calls initialize first, which resets the collections,
 * records the project directories, tool chain and target, seeds scripts and macros, and then calls
 * setup. Each processLibrary, processComponent and processBinary call after that adds to the same
 * ordered sets. At execution, perform hands over to generate. The @Input and @OutputFiles getters
 * expose this gathered state to Gradle's up-to-date and cache checks.
 */
package sybelix.gradle.cppidegenerator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputFiles;
import org.gradle.api.tasks.TaskAction;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.CppLibrary;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.gradle.nativeplatform.toolchain.internal.gcc.GccToolChain;
import org.gradle.nativeplatform.toolchain.internal.msvcpp.VisualCppToolChain;

@CacheableTask
public abstract class AbstractGenerateTask extends DefaultTask
{
    public static final String Name = "generate";

    @Input
    public String getProjectName()
    {
        return projectName;
    }

    @Input
    public Collection<String> getSources()
    {
        return sources;
    }

    @Input
    public boolean isLibrary()
    {
        return library;
    }

    @Input
    public boolean isPublish()
    {
        return publish;
    }

    @Input
    public String getToolChain()
    {
        // Only the tool chain's name counts as an input. This throws NullPointerException if it is
        // called before initialize, because toolChain is set only there.
        return toolChain.getName();
    }

    @Input
    public Collection<String> getHeaders()
    {
        return headers;
    }

    @Input
    public Collection<String> getScripts()
    {
        return scripts;
    }

    @Input
    public Collection<String> getIncludeDirs()
    {
        return includeDirs;
    }

    @Input
    public Map<String, String> getMacros()
    {
        return macros;
    }

    /**
     * initialize clears this collection but does not fill it. The plugin's matching Delete task is
     * given this same collection object.
     */
    @OutputFiles
    public Collection<File> getOutputFiles()
    {
        return outputFiles;
    }

    @Optional
    @Internal
    public Collection<File> getExtraOutputFiles()
    {
        return extraOutputFiles;
    }

    @TaskAction
    public void perform() throws IOException
    {
        generate();
    }

    /**
     * Must run before any process call, because simplifyPath relies on basePath, which is set
     * here. A second call clears everything gathered so far. setup runs last, so a subclass sees
     * every field and the seeded scripts and macros already in place.
     */
    void initialize(Project project, TargetMachine targetMachine, NativeToolChain toolChain, boolean isPublish)
    {
        projectName = project.getName();
        outputDirectory = project.getProjectDir();
        buildDirectory = project.getBuildDir();
        this.targetMachine = targetMachine;
        this.toolChain = toolChain;
        this.publish = isPublish;

        // Made absolute so that startsWith in simplifyPath can match the absolute paths Gradle
        // hands out.
        basePath = outputDirectory.toPath().toAbsolutePath();

        sources.clear();
        headers.clear();
        scripts.clear();
        includeDirs.clear();
        macros.clear();
        outputFiles.clear();

        // Has to come after outputDirectory and basePath are assigned, because both helpers read
        // them.
        initScripts(project);
        initMacros();

        setup();
    }

    void processComponent(CppComponent component)
    {
        // Each set is a LinkedHashSet, so a header listed by more than one component is kept once,
        // at its first position.
        component.getHeaderFiles().forEach((it) -> {
            headers.add(simplifyPath(it));
        });

        // Private headers are a directory set, so they are expanded through a file tree to list
        // each file.
        component.getPrivateHeaders().getAsFileTree().forEach((it) -> {
            headers.add(simplifyPath(it));
        });

        component.getCppSource().forEach((it) -> {
            sources.add(simplifyPath(it));
        });
    }

    void processLibrary(CppLibrary library)
    {
        this.library = true;

        library.getPublicHeaderFiles().forEach((it) -> {
            headers.add(simplifyPath(it));
        });
    }

    /**
     * Include directories that do not exist on disk are dropped. get() throws if the binary has no
     * compile task.
     */
    void processBinary(CppBinary binary)
    {
        binary.getCompileIncludePath().forEach((it) -> {
            if(it.exists())
                includeDirs.add(simplifyPath(it));
        });

        binary.getCompileTask().get().getSystemIncludes().forEach((it) -> {
            if(it.exists())
                includeDirs.add(simplifyPath(it));
        });

        // Runs after initMacros, so a macro the compile task defines replaces the fixed value. For
        // example, a compile-task __cplusplus would overwrite 201402L.
        macros.putAll(binary.getCompileTask().get().getMacros());
    }

    protected abstract void generate() throws IOException;

    protected abstract void setup();

    /**
     * PrintWriter creates or truncates the file, and try-with-resources closes it even when the
     * action throws. A missing parent directory makes the constructor fail with
     * FileNotFoundException.
     */
    protected void generateFile(File file, Action<PrintWriter> action) throws IOException
    {
        try(PrintWriter writer = new PrintWriter(file))
        {
            action.execute(writer);
        }
    }

    /**
     * Example: with basePath /home/u/proj, the file /home/u/proj/src/a.cpp gives src/a.cpp.
     * Path.startsWith compares whole name elements, so /home/u/proj2/b.cpp stays absolute. A
     * relative input never matches and is returned unchanged.
     */
    protected String simplifyPath(File file)
    {
        Path path = file.toPath();

        if(path.startsWith(basePath))
            path = basePath.relativize(path);

        return path.toString();
    }

    private void initScripts(Project project)
    {
        // The build file is always added. The settings and properties files are added only if they
        // exist in the project directory.
        scripts.add(simplifyPath(project.getBuildFile()));

        File settingsFile = new File(outputDirectory, SettingsFile);

        if(settingsFile.exists())
            scripts.add(simplifyPath(settingsFile));

        File propertiesFile = new File(outputDirectory, PropertyFile);

        if(propertiesFile.exists())
            scripts.add(simplifyPath(propertiesFile));
    }

    /**
     * Fixed values describe the language level and compiler to the IDE's indexer; they are not
     * read from the real compiler. Only the x86 and x86-64 names get Windows macros; x86-64
     * gets _WIN64 beside _WIN32, as the compiler sets both.
     */
    private void initMacros()
    {
        macros.put("__cplusplus", "201402L");

        // Any other tool chain gets only __cplusplus.
        if(toolChain instanceof GccToolChain)
        {
            macros.put("__GNUC__", "6");
        }
        else if(toolChain instanceof VisualCppToolChain)
        {
            macros.put("_MSC_VER", "1900");

            if(targetMachine.getArchitecture().getName().equals("x86"))
                macros.put("_WIN32", "1");
            else if(targetMachine.getArchitecture().getName().equals("x86-64"))
            {
                macros.put("_WIN32", "1");
                macros.put("_WIN64", "1");
            }
        }
    }

    private boolean library;
    private boolean publish;
    private String projectName;
    protected File outputDirectory;
    protected File buildDirectory;
    protected TargetMachine targetMachine;
    protected NativeToolChain toolChain;
    private Path basePath;
    /**
     * Insertion order is kept so that generated files list entries in the order they were
     * gathered.
     */
    private final Collection<String> sources = new LinkedHashSet<>();
    private final Collection<String> headers = new LinkedHashSet<>();
    private final Collection<String> scripts = new LinkedHashSet<>();
    private final Collection<String> includeDirs = new LinkedHashSet<>();
    /**
     * A later put for the same key replaces the earlier value but keeps the key's first position.
     */
    private final Map<String,String> macros = new LinkedHashMap<>();
    private final Collection<File> outputFiles = new ArrayList<>();
    private final Collection<File> extraOutputFiles = new ArrayList<>();

    /**
     * Both names are resolved against outputDirectory, the project directory.
     */
    private static final String SettingsFile = "settings.gradle";
    private static final String PropertyFile = "gradle.properties";
}
