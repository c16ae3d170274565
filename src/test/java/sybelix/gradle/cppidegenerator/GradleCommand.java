package sybelix.gradle.cppidegenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stands in for the gradle command, which these machines lack: it evaluates the build.gradle of
 * the current directory in a project made by ProjectBuilder and runs the named tasks, each after
 * its dependencies, the way Gradle's execution does for this plugin's tasks.
 */
public class GradleCommand
{
    public static void main(String[] args)
    {
        try
        {
            run(load(new File("").getAbsoluteFile()), args);
        }
        catch(Exception e)
        {
            System.err.println("FAILURE: " + e.getMessage());
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * The Gradle user home is a new temp dir, so nothing is written inside the project but what
     * the build itself writes.
     */
    static Project load(File projectDir) throws IOException
    {
        Project project = ProjectBuilder.builder()
                .withProjectDir(projectDir)
                .withName(projectDir.getName())
                .withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile())
                .build();

        // The script path resolves against the project dir. Evaluating runs the work the build
        // defers until after evaluation, so it is done before any task is looked up.
        project.apply(Collections.singletonMap("from", "build.gradle"));
        ((ProjectInternal)project).evaluate();

        return project;
    }

    static void run(Project project, String... taskNames)
    {
        Set<Task> executed = new HashSet<>();

        for(String taskName : taskNames)
            execute(project.getTasks().getByName(taskName), executed);
    }

    private static void execute(Task task, Set<Task> executed)
    {
        // A task is marked before its dependencies run, so it runs once per call even when reached
        // twice, and a dependency cycle stops instead of recursing forever.
        if(!executed.add(task))
            return;

        for(Task dependency : task.getTaskDependencies().getDependencies(task))
            execute(dependency, executed);

        System.out.println("> Task " + task.getPath());

        // Parent directories of declared outputs are made first, so actions can write into paths
        // that do not exist yet.
        for(File file : task.getOutputs().getFiles())
            file.getParentFile().mkdirs();

        for(Action<? super Task> action : task.getActions())
            action.execute(task);
    }
}
