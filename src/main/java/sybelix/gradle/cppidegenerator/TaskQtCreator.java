/*
 * Generates the files that a generic Qt Creator project reads, using the project model of the
 * build: a marker file, a list of files, a list of include directories and a header of predefined
 * macros. It can also write a shared settings file that holds Gradle build and clean steps.
 * setup() works out every output path and registers them in the output lists, and generate() then
 * writes each one through generateFile. The shared file needs a profile id read from Qt Creator's
 * profiles.xml under the user's config directory. That id is cached in a static field, and when no
 * id is found the shared file is neither registered nor written.
 */
package sybelix.gradle.cppidegenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskQtCreator extends AbstractGenerateTask {
    public static final String Name = "QtCreator";
    /**
     * Each output is named as the project name plus one of these suffixes, so project "app" gives
     * app.creator, app.files, app.includes, app.config and, when an id is known,
     * app.creator.shared.
     */
    private static final String SuffixCreator = ".creator";
    private static final String SuffixCreatorShared = ".creator.shared";
    /**
     * The .creator.user file is only registered as an extra output; nothing in this class writes
     * it.
     */
    private static final String SuffixCreatorUser = ".creator.user";
    private static final String SuffixFiles = ".files";
    private static final String SuffixIncludes = ".includes";
    private static final String SuffixConfig = ".config";

    /**
     * The config directory is resolved under the user.home system property, using AppData/Roaming
     * on Windows and .config on every other operating system family.
     */
    private static final String UserHomeProperty = "user.home";
    private static final String LinuxAppsConfigDir = ".config";
    private static final String WindowsAppsConfigDir = "AppData/Roaming";

    /**
     * Path of Qt Creator's profile list, taken relative to the config directory chosen by
     * getAppsConfigDir.
     */
    private static final String QtCreatorConfig = "QtProject/qtcreator/profiles.xml";
    /**
     * Plain substring, not a regex; the id search only begins on lines after the first line that
     * contains it.
     */
    private static final String DefaultProfilePattern = "Profile.Default";
    /**
     * Must match a whole line, with any whitespace around it: a QString value element whose braces
     * wrap only word characters and hyphens, which are captured as group 1. For example, the line
     * '  <value type="QString">{abc-1}</value>' yields "abc-1". \Q...\E keeps the XML text
     * literal, and case is ignored.
     */
    private static final Pattern QtProjectIdRegexp = Pattern.compile("^\\s*\\Q<value type=\"QString\">{\\E\\s*([\\w-]+)\\s*\\Q}</value>\\E\\s*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final String CreatorProjectType = "[General]";
    /**
     * Written to the .config file only when the project has no macros, so the file is never empty.
     */
    private static final String DefineExample1 = "// Add predefined macros for your project here. For example:";
    private static final String DefineExample2 = "// #define THE_ANSWER 42";
    /**
     * %n expands to the platform line separator; macro DEBUG with value 1 becomes "#define DEBUG
     * 1", and a null value uses the bare form "#define DEBUG".
     */
    private static final String DefineValue = "#define %s %s%n";
    private static final String Define = "#define %s%n";
    /**
     * Used as a regex by replaceAll; '#' and spaces are not regex metacharacters, so it matches
     * this exact text.
     */
    private static final String ProjectConfigIdTemplate = "## project config id ##";

    /**
     * Describes one target with two build configurations, Debug and Release. Their build steps run
     * gradle assemble and gradle assembleRelease, and both clean steps run gradle clean, always in
     * %{buildDir}. Only the configuration id line carries the placeholder.
     */
    private static final String[] TemplateCreatorShared = new String[]{
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<!DOCTYPE QtCreatorProject>",
            "<qtcreator>",
            " <data>",
            "  <variable>ProjectExplorer.Project.Target.0</variable>",
            "  <valuemap type=\"QVariantMap\">",
            "   <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">{" + ProjectConfigIdTemplate + "}</value>",
            "   <value type=\"int\" key=\"ProjectExplorer.Target.ActiveBuildConfiguration\">0</value>",
            "   <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.Target.BuildConfiguration.0\">",
            "    <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildConfiguration.BuildStepList.0\">",
            "     <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildStepList.Step.0\">",
            "      <value type=\"bool\" key=\"ProjectExplorer.BuildStep.Enabled\">true</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Arguments\">assemble</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Command\">gradle</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.WorkingDirectory\">%{buildDir}</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Custom</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.ProcessStep</value>",
            "     </valuemap>",
            "     <value type=\"int\" key=\"ProjectExplorer.BuildStepList.StepsCount\">1</value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Build</value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.BuildSteps.Build</value>",
            "    </valuemap>",
            "    <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildConfiguration.BuildStepList.1\">",
            "     <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildStepList.Step.0\">",
            "      <value type=\"bool\" key=\"ProjectExplorer.BuildStep.Enabled\">true</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Arguments\">clean</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Command\">gradle</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.WorkingDirectory\">%{buildDir}</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Custom</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.ProcessStep</value>",
            "     </valuemap>",
            "     <value type=\"int\" key=\"ProjectExplorer.BuildStepList.StepsCount\">1</value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Clean</value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.BuildSteps.Clean</value>",
            "    </valuemap>",
            "    <value type=\"int\" key=\"ProjectExplorer.BuildConfiguration.BuildStepListCount\">2</value>",
            "    <value type=\"bool\" key=\"ProjectExplorer.BuildConfiguration.ClearSystemEnvironment\">false</value>",
            "    <valuelist type=\"QVariantList\" key=\"ProjectExplorer.BuildConfiguration.UserEnvironmentChanges\"/>",
            "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Debug</value>",
            "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\">Debug</value>",
            "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">GenericProjectManager.GenericBuildConfiguration</value>",
            "   </valuemap>",
            "   <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.Target.BuildConfiguration.1\">",
            "    <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildConfiguration.BuildStepList.0\">",
            "     <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildStepList.Step.0\">",
            "      <value type=\"bool\" key=\"ProjectExplorer.BuildStep.Enabled\">true</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Arguments\">assembleRelease</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Command\">gradle</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.WorkingDirectory\">%{buildDir}</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Custom</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.ProcessStep</value>",
            "     </valuemap>",
            "     <value type=\"int\" key=\"ProjectExplorer.BuildStepList.StepsCount\">1</value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Build</value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.BuildSteps.Build</value>",
            "    </valuemap>",
            "    <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildConfiguration.BuildStepList.1\">",
            "     <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildStepList.Step.0\">",
            "      <value type=\"bool\" key=\"ProjectExplorer.BuildStep.Enabled\">true</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Arguments\">clean</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Command\">gradle</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.WorkingDirectory\">%{buildDir}</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Custom</value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
            "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.ProcessStep</value>",
            "     </valuemap>",
            "     <value type=\"int\" key=\"ProjectExplorer.BuildStepList.StepsCount\">1</value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Clean</value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
            "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.BuildSteps.Clean</value>",
            "    </valuemap>",
            "    <value type=\"int\" key=\"ProjectExplorer.BuildConfiguration.BuildStepListCount\">2</value>",
            "    <value type=\"bool\" key=\"ProjectExplorer.BuildConfiguration.ClearSystemEnvironment\">false</value>",
            "    <valuelist type=\"QVariantList\" key=\"ProjectExplorer.BuildConfiguration.UserEnvironmentChanges\"/>",
            "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Release</value>",
            "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\">Release</value>",
            "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">GenericProjectManager.GenericBuildConfiguration</value>",
            "   </valuemap>",
            "   <value type=\"int\" key=\"ProjectExplorer.Target.BuildConfigurationCount\">2</value>",
            "  </valuemap>",
            " </data>",
            " <data>",
            "  <variable>ProjectExplorer.Project.TargetCount</variable>",
            "  <value type=\"int\">1</value>",
            " </data>",
            " <data>",
            "  <variable>ProjectExplorer.Project.Updater.FileVersion</variable>",
            "  <value type=\"int\">18</value>",
            " </data>",
            " <data>",
            "  <variable>Version</variable>",
            "  <value type=\"int\">18</value>",
            " </data>",
            "</qtcreator>",
    };

    /**
     * Static, so every instance in the JVM shares it; once it holds an id, setup never reads
     * profiles.xml again, while a null result is looked up again on each setup.
     */
    private static String projectConfigId;

    /**
     * Assigned by setup and read by generate, so setup must run first; a null fileCreatorShared
     * means no shared file for this run.
     */
    private File fileCreator;
    private File fileFiles;
    private File fileIncludes;
    private File fileConfig;
    private File fileCreatorShared;

    @Override
    protected void generate() throws IOException {
        // The four fixed files are written in this order regardless of project contents.
        generateCreator(fileCreator);
        generateFiles(fileFiles);
        generateIncludes(fileIncludes);
        generateConfig(fileConfig);

        // Null when setup found no profile id, so the shared file is skipped.
        if (fileCreatorShared != null) {
            generateCreatorShared(fileCreatorShared);
        }
    }

    @Override
    protected void setup() {
        // Clearing first keeps repeated setup calls from piling up duplicate entries in the list.
        getOutputFiles().clear();

        getOutputFiles().add(fileCreator = new File(outputDirectory, getProjectName() + SuffixCreator));
        getOutputFiles().add(fileFiles = new File(outputDirectory, getProjectName() + SuffixFiles));
        getOutputFiles().add(fileIncludes = new File(outputDirectory, getProjectName() + SuffixIncludes));
        getOutputFiles().add(fileConfig = new File(outputDirectory, getProjectName() + SuffixConfig));

        getExtraOutputFiles().clear();

        // Listed as an extra output but never written here.
        getExtraOutputFiles().add(new File(outputDirectory, getProjectName() + SuffixCreatorUser));

        // Reads profiles.xml only while no id has been cached yet.
        if (projectConfigId == null) {
            projectConfigId = obtainProjectConfigId();
        }

        // The shared file is registered only when an id exists. Otherwise the field is reset to
        // null so that generate skips the file.
        if (projectConfigId != null) {
            getOutputFiles().add(fileCreatorShared = new File(outputDirectory, getProjectName() + SuffixCreatorShared));
        } else {
            fileCreatorShared = null;
        }
    }

    private String obtainProjectConfigId() {
        // For example, with user.home /home/u on Linux, this resolves to
        // /home/u/.config/QtProject/qtcreator/profiles.xml.
        final File qtCreatorConfig = new File(getAppsConfigDir(), QtCreatorConfig);

        // A missing profiles file gives null, which setup treats as "no shared file".
        return qtCreatorConfig.exists() ? extractProjectConfigId(qtCreatorConfig) : null;
    }

    private String extractProjectConfigId(final File file) {
        // Scans line by line in two phases: first it looks for the default-profile marker, then
        // for the first id line after it.
        try (final BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = null;
            boolean found = false;

            while ((line = reader.readLine()) != null) {
                if (!found) {
                    // The line holding the marker is never itself tested against the id regex,
                    // because of the continue.
                    found = line.contains(DefaultProfilePattern);
                    continue;
                }

                final Matcher matcher = QtProjectIdRegexp.matcher(line);

                // matches() needs the whole line to fit the pattern, so an id element sharing a
                // line with other markup is passed over; the first full match wins.
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
        } catch (final IOException e) {
            // an unreadable profiles file yields no config id
        }

        // Reached when the marker never appears, no id line follows it, or reading fails.
        return null;
    }

    private File getAppsConfigDir() {
        // Chooses the subdirectory from the target machine's operating system family, not from the
        // machine running the build.
        return new File(System.getProperty(UserHomeProperty), targetMachine.getOperatingSystemFamily().isWindows() ? WindowsAppsConfigDir : LinuxAppsConfigDir);
    }

    private void generateCreator(final File file) throws IOException {
        generateFile(file, writer -> {
            // The .creator file holds only this one header line.
            writer.println(CreatorProjectType);
        });
    }

    private void generateFiles(final File file) throws IOException {
        generateFile(file, writer -> {
            // One path per line, with headers first, then sources, then scripts.
            getHeaders().forEach(writer::println);

            getSources().forEach(writer::println);

            getScripts().forEach(writer::println);
        });
    }

    private void generateIncludes(final File file) throws IOException {
        generateFile(file, writer -> {
            // One include directory per line, in the order the collection yields them.
            getIncludeDirs().forEach(writer::println);
        });
    }

    private void generateConfig(final File file) throws IOException {
        generateFile(file, writer -> {
            // An empty macro map gets the two example comment lines instead of any #define.
            if (getMacros().isEmpty()) {
                writer.println(DefineExample1);
                writer.println(DefineExample2);
            } else {
                // Each entry becomes one #define line; a key with a null value gets no value after
                // its name.
                getMacros().forEach((k, v) -> {
                    if (v != null) {
                        writer.format(DefineValue, k, v);
                    } else {
                        writer.format(Define, k);
                    }
                });
            }
        });
    }

    private void generateCreatorShared(final File file) throws IOException {
        generateFile(file, writer -> {
            for (final String line : TemplateCreatorShared) {
                // Lines without the placeholder pass through unchanged. The cached id holds only
                // word characters and hyphens, so it contains no '$' or '\' that replaceAll would
                // treat as special in the replacement.
                writer.println(line.replaceAll(ProjectConfigIdTemplate, projectConfigId));
            }
        });
    }
}
