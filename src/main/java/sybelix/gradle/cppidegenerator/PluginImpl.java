/*
 * Adds IDE generate and clean tasks to C++ projects. apply waits for the library, unit-test and
 * application plugins, and configure then hooks each component's binaries as they are finalized.
 * Only the development binary, or the test binary of a test suite, leads to task creation, one
 * task per IDE switched on in the extension. Tasks are shared by name, so the first component
 * creates and initializes a task and later components only add their files to it. Aggregate
 * generateIde and cleanIde tasks depend on the per-IDE tasks.
 */
package sybelix.gradle.cppidegenerator;

import java.util.ArrayList;
import java.util.Collection;

import org.gradle.api.DefaultTask;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.PluginManager;
import org.gradle.api.tasks.Delete;
import org.gradle.language.base.plugins.LifecycleBasePlugin;
import org.gradle.language.cpp.CppApplication;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.CppLibrary;
import org.gradle.language.cpp.ProductionCppComponent;
import org.gradle.nativeplatform.test.cpp.CppTestSuite;

public class PluginImpl implements Plugin<Project>
{
    @Override
    public void apply(Project project)
    {
        PluginManager pluginManager = project.getPluginManager();

        // The flag is read only when a generate task is created, so it reaches tasks created after
        // this callback has run.
        pluginManager.withPlugin(MavenPublishPlugin, appliedPlugin -> {
            isPublish = true;
            });

        // withPlugin runs the action at once if the plugin is already applied, or later when it is
        // applied, so the order of plugins in the build script does not matter.
        pluginManager.withPlugin(CppLibraryPlugin, appliedPlugin -> {
            configure(project, project.getExtensions().getByType(CppLibrary.class));
            });

        pluginManager.withPlugin(CppUnitTestPlugin, appliedPlugin -> {
            configure(project, project.getExtensions().getByType(CppTestSuite.class));
            });

        pluginManager.withPlugin(CppApplicationPlugin, appliedPlugin -> {
            configure(project, project.getExtensions().getByType(CppApplication.class));
            });
    }

    private void configure(Project project, CppComponent component)
    {
        // A project with both a library and a test suite reaches this twice, and creating the
        // extension a second time under the same name would fail.
        if(project.getExtensions().findByType(ConfigExtension.class) == null)
            project.getExtensions().create(ConfigurationName, ConfigExtension.class);

        // Runs once per binary after its configuration is fixed, so the tool chain, target machine
        // and compile task can be read.
        component.getBinaries().whenElementFinalized(binary -> {
            String developmentBinary = null;

            if(component instanceof ProductionCppComponent) {
                ProductionCppComponent productionComponent = (ProductionCppComponent)component;

                if (productionComponent.getDevelopmentBinary().isPresent()) {
                    developmentBinary = productionComponent.getDevelopmentBinary().get().getName();
                }
            } else if(component instanceof CppTestSuite) {
                CppTestSuite testComponent = (CppTestSuite)component;

                if (testComponent.getTestBinary().isPresent()) {
                    developmentBinary = testComponent.getTestBinary().get().getName();
                }
            }

            // Other binaries, such as release variants, are skipped. If no development or test
            // binary is present, developmentBinary stays null and nothing is created.
            if(developmentBinary != null && binary.getName().equals(developmentBinary))
            {
                // Read inside the callback, so it sees the switch values as they stand when the
                // binary is finalized, not as they stood when the plugin was applied.
                ConfigExtension configExtension = project.getExtensions().getByType(ConfigExtension.class);

                // These lists hold only the tasks newly created in this call.
                Collection<AbstractGenerateTask> generateTasks = new ArrayList<>();
                Collection<Delete> cleanTasks = new ArrayList<>();

                if(configExtension.isQtCreator())
                    createTask(TaskQtCreator.Name, TaskQtCreator.class, project, component, binary, generateTasks, cleanTasks);

                if(configExtension.isEclipse())
                    createTask(TaskEclipse.Name, TaskEclipse.class, project, component, binary, generateTasks, cleanTasks);

                if(configExtension.isNetBeans())
                    createTask(TaskNetBeans.Name, TaskNetBeans.class, project, component, binary, generateTasks, cleanTasks);

                if(configExtension.isKdevelop())
                    createTask(TaskKDevelop.Name, TaskKDevelop.class, project, component, binary, generateTasks, cleanTasks);

                // The aggregate task is created only by the first call that creates any IDE task.
                if(!generateTasks.isEmpty() && project.getTasks().findByName(TaskGenerateAllIde) == null)
                {
                    Task generateAllTask = project.getTasks().create(TaskGenerateAllIde, DefaultTask.class);
                    generateTasks.forEach(generateAllTask::dependsOn);

                    // With autoGenerate on, compiling the development binary first regenerates
                    // every IDE file.
                    if(configExtension.isAutoGenerate() && binary.getCompileTask().isPresent())
                    {
                        binary.getCompileTask().get().dependsOn(generateAllTask);
                    }
                }

                if(!cleanTasks.isEmpty() && project.getTasks().findByName(TaskCleanAllIde) == null)
                {
                    Task cleanAllTask = project.getTasks().create(TaskCleanAllIde, DefaultTask.class);
                    cleanTasks.forEach(cleanAllTask::dependsOn);

                    if(configExtension.isAutoGenerate())
                    {
                        // findByName returns null when no clean task is registered, in which case
                        // nothing is linked.
                        Task cleanTask = project.getTasks().findByName(LifecycleBasePlugin.CLEAN_TASK_NAME);

                        if(cleanTask != null)
                            cleanTask.dependsOn(cleanAllTask);
                    }
                }
            }
        });
    }

    /**
     * The unchecked cast assumes that any existing task with this name is of taskClass. An
     * existing task is reused without being initialized again, so a test suite configured after
     * its library only adds its own files. The task name is the generateIde prefix followed by the
     * subclass's Name.
     */
    private <T extends AbstractGenerateTask> void createTask(String baseName, Class<T> taskClass, Project project, CppComponent component, CppBinary binary, Collection<AbstractGenerateTask> generateTasks, Collection<Delete> cleanTasks)
    {
        String taskName = TaskGenerateIdePrefix + baseName;

        T task = (T)project.getTasks().findByName(taskName);

        if(task == null)
        {
            task = project.getTasks().create(taskName, taskClass);
            // Has to precede configureTask, because the process methods rely on basePath and the
            // cleared collections.
            task.initialize(project, binary.getTargetPlatform().getTargetMachine(), binary.getToolChain(), isPublish);

            generateTasks.add(task);

            String cleanName = TaskCleanIdePrefix + baseName;
            Delete clean = project.getTasks().create(cleanName, Delete.class);
            // The Delete task receives the generate task's own collections, so files added to them
            // before clean runs are deleted as well.
            clean.delete(task.getOutputFiles());
            clean.delete(task.getExtraOutputFiles());

            cleanTasks.add(clean);
        }

        configureTask(component, binary, task);
    }


    private static <T extends AbstractGenerateTask> void configureTask(CppComponent component, CppBinary binary, T task)
    {
        // For a library, this runs before processComponent, so its public headers take the
        // earliest positions in the header set.
        if (component instanceof CppLibrary) {
            CppLibrary library = (CppLibrary) component;
            task.processLibrary(library);
        }

        task.processComponent(component);

        task.processBinary(binary);
    }

    private boolean isPublish;

    private static final String CppLibraryPlugin = "cpp-library";
    private static final String CppApplicationPlugin = "cpp-application";
    private static final String CppUnitTestPlugin = "cpp-unit-test";
    private static final String MavenPublishPlugin = "maven-publish";
    private static final String ConfigurationName = "ide";
    private static final String IdeSuffix = "Ide";
    private static final String TaskGenerateIdePrefix = "generateIde";
    /**
     * Same text as TaskGenerateIdePrefix, so the aggregate task is named by the prefix alone.
     */
    private static final String TaskGenerateAllIde = "generateIde";
    private static final String TaskCleanIdePrefix = "cleanIde";
    /**
     * Likewise, the aggregate clean task is named by TaskCleanIdePrefix alone.
     */
    private static final String TaskCleanAllIde = "cleanIde";
}
