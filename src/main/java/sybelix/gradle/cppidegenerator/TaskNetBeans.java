/*
 * Writes a NetBeans C/C++ make project for the Gradle build: an nbproject folder under the output
 * directory, holding project.xml and configurations.xml. setup picks the two target files and
 * records them, plus their folder, as task outputs. generate then writes each file from a fixed
 * line template. project.xml only gets the project name, while configurations.xml gets sorted
 * headers, sources, scripts, include directories and macros spliced in at placeholder lines.
 * Because every list is sorted, the same inputs give the same files on each run.
 */
package sybelix.gradle.cppidegenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Takes the output directory, project name, file lists, macros and file writer from the base task
 * and supplies only the file layout and the text.
 */
public class TaskNetBeans extends AbstractGenerateTask {

    //------------------------------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------------------------------

    public static final String Name = "NetBeans";

    /**
     * Both generated files live in this folder, and the same name feeds the sourceFolderFilter
     * pattern ^(nbproject)$ in the configuration template.
     */
    private static final String ProjectDir       = "nbproject";
    private static final String FilenameProject  = ProjectDir + "/project.xml";
    private static final String FilenameConfig   = ProjectDir + "/configurations.xml";

    /**
     * Each of these markers fills a whole template line, except the project name, which sits
     * inside the name element and is replaced in place.
     */
    private static final String TemplateProjectName = "## project name ##";
    private static final String TemplateHeaderFiles = "## header files ##";
    private static final String TemplateSourceFiles = "## source files ##";
    private static final String TemplateScripts     = "## scripts ##";
    private static final String TemplateInclude     = "## include ##";
    private static final String TemplateMacros      = "## macros ##";
    private static final String TemplateSourceItem  = "## source items ##";

    /**
     * Each format ends with %n, the platform line separator, which matches what println writes for
     * copied lines; an include directory src/include becomes a pElem line indented to sit inside
     * incDir.
     */
    private static final String FmtConfigItemPath = "      <itemPath>%s</itemPath>%n";
    private static final String FmtConfigPElem    = "              <pElem>%s</pElem>%n";
    private static final String FmtConfigElem     = "              <Elem>%s=%s</Elem>%n";
    /**
     * One item is written per source file, with fixed attributes, inside each configuration.
     */
    private static final String FmtSourceItem     = "      <item path=\"%s\" ex=\"false\" tool=\"1\" flavor2=\"0\">%n      </item>%n";

    /**
     * Used as the value of a macro mapped to null, so a macro DEBUG with no value comes out as
     * <Elem>DEBUG= </Elem>.
     */
    private static final String EmptyMacroValue = " ";
    
    /**
     * Only the name line changes; the Debug and Release entries here name the configurations that
     * the conf elements of the configuration template describe.
     */
    private static final String[] TemplateProject = new String[] {
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<project xmlns=\"http://www.netbeans.org/ns/project/1\">",
            "    <type>org.netbeans.modules.cnd.makeproject</type>",
            "    <configuration>",
            "        <data xmlns=\"http://www.netbeans.org/ns/make-project/1\">",
            "            <name>" + TemplateProjectName + "</name>",
            "            <c-extensions/>",
            "            <cpp-extensions>cpp</cpp-extensions>",
            "            <header-extensions>hpp</header-extensions>",
            "            <sourceEncoding>UTF-8</sourceEncoding>",
            "            <make-dep-projects/>",
            "            <sourceRootList/>",
            "            <confList>",
            "                <confElem>",
            "                    <name>Debug</name>",
            "                    <type>0</type>",
            "                </confElem>",
            "                <confElem>",
            "                    <name>Release</name>",
            "                    <type>0</type>",
            "                </confElem>",
            "            </confList>",
            "            <formatting>",
            "                <project-formatting-style>false</project-formatting-style>",
            "            </formatting>",
            "        </data>",
            "    </configuration>",
            "</project>"
    };

    /**
     * The Debug and Release confs differ only in their Gradle build command (assemble versus
     * assembleRelease); each repeats the include, macro and source item markers, so those entries
     * are written twice.
     */
    private static final String[] TemplateConfig = new String[] {
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<configurationDescriptor version=\"97\">",
            "  <logicalFolder name=\"root\" displayName=\"root\" projectFiles=\"true\" kind=\"ROOT\">",
            "    <logicalFolder name=\"HeaderFiles\"",
            "                   displayName=\"Header Files\"",
            "                   projectFiles=\"true\">",
            TemplateHeaderFiles,
            "    </logicalFolder>",
            "    <logicalFolder name=\"SourceFiles\"",
            "                   displayName=\"Source Files\"",
            "                   projectFiles=\"true\">",
            TemplateSourceFiles,
            "    </logicalFolder>",
            "    <logicalFolder name=\"ExternalFiles\"",
            "                   displayName=\"External Files\"",
            "                   projectFiles=\"false\"",
            "                   kind=\"IMPORTANT_FILES_FOLDER\">",
            TemplateScripts,
            "    </logicalFolder>",
            "  </logicalFolder>",
            "  <sourceFolderFilter>^(" + ProjectDir + ")$</sourceFolderFilter>",
            "  <projectmakefile></projectmakefile>",
            "  <confs>",
            "    <conf name=\"Debug\" type=\"0\">",
            "      <toolsSet>",
            "        <compilerSet>default</compilerSet>",
            "        <dependencyChecking>false</dependencyChecking>",
            "        <rebuildPropChanged>false</rebuildPropChanged>",
            "      </toolsSet>",
            "      <codeAssistance>",
            "      </codeAssistance>",
            "      <makefileType>",
            "        <makeTool>",
            "          <buildCommandWorkingDir></buildCommandWorkingDir>",
            "          <buildCommand>gradle assemble</buildCommand>",
            "          <cleanCommand>gradle clean</cleanCommand>",
            "          <executablePath></executablePath>",
            "          <ccTool>",
            "            <standard>11</standard>",
            "            <incDir>",
            TemplateInclude,
            "            </incDir>",
            "            <preprocessorList>",
            TemplateMacros,
            "            </preprocessorList>",
            "          </ccTool>",
            "        </makeTool>",
            "        <preBuild>",
            "          <preBuildCommandWorkingDir>.</preBuildCommandWorkingDir>",
            "          <preBuildCommand></preBuildCommand>",
            "        </preBuild>",
            "      </makefileType>",
            TemplateSourceItem,
            "    </conf>",
            "    <conf name=\"Release\" type=\"0\">",
            "      <toolsSet>",
            "        <compilerSet>default</compilerSet>",
            "        <dependencyChecking>false</dependencyChecking>",
            "        <rebuildPropChanged>false</rebuildPropChanged>",
            "      </toolsSet>",
            "      <codeAssistance>",
            "      </codeAssistance>",
            "      <makefileType>",
            "        <makeTool>",
            "          <buildCommandWorkingDir></buildCommandWorkingDir>",
            "          <buildCommand>gradle assembleRelease</buildCommand>",
            "          <cleanCommand>gradle clean</cleanCommand>",
            "          <executablePath></executablePath>",
            "          <ccTool>",
            "            <standard>11</standard>",
            "            <incDir>",
            TemplateInclude,
            "            </incDir>",
            "            <preprocessorList>",
            TemplateMacros,
            "            </preprocessorList>",
            "          </ccTool>",
            "        </makeTool>",
            "        <preBuild>",
            "          <preBuildCommandWorkingDir>.</preBuildCommandWorkingDir>",
            "          <preBuildCommand></preBuildCommand>",
            "        </preBuild>",
            "      </makefileType>",
            TemplateSourceItem,
            "    </conf>",
            "  </confs>",
            "</configurationDescriptor>"
    };

    //------------------------------------------------------------------------------------------------------------------
    // Variables
    //------------------------------------------------------------------------------------------------------------------

    private File fileProject;
    /**
     * Both file fields are set by setup and read by generate, so setup has to run before generate
     * or both writes get a null file.
     */
    private File fileConfig;
    
    //------------------------------------------------------------------------------------------------------------------
    // AbstractGenerateTask
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void generate() throws IOException {
        // The two writes are independent: neither reads the other's output, and each uses the file
        // chosen in setup.
        generateProject(fileProject);
        generateConfig(fileConfig);
    }

    @Override
    protected void setup() {
        // Cleared first so that calling setup again replaces the entries instead of adding
        // duplicates.
        getOutputFiles().clear();
        // The assignment inside add both records the file as an output and keeps it for generate.
        getOutputFiles().add(fileProject = new File(outputDirectory, FilenameProject));
        getOutputFiles().add(fileConfig = new File(outputDirectory, FilenameConfig));

        getExtraOutputFiles().clear();
        // The nbproject folder itself is registered apart from the two files inside it.
        getExtraOutputFiles().add(new File(outputDirectory, ProjectDir));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    private void generateProject(File file) throws IOException {
        generateFile(file, writer -> {
            for ( String line : TemplateProject ) {
                // Lines without the marker pass through unchanged, so only the name element gets
                // the project name.
                writer.println(line.replaceAll(TemplateProjectName, getProjectName()));
            }
        });
    }

    private void generateConfig(File file) throws IOException {
        // Sorted once up front because the sources fill three markers: the Source Files folder and
        // the item list of each conf.
        Collection<String> sources = sortedList(getSources());
        generateFile(file, writer -> {
            // Placeholder lines are replaced by generated entries, all other lines are copied as is
            for ( String line : TemplateConfig ) {
                // The marker line itself is never printed; its position only decides where the
                // entries go, and with no headers the folder is written empty.
                if ( line.contains(TemplateHeaderFiles) ) {
                    sortedList(getHeaders()).forEach(it -> writer.format(FmtConfigItemPath, it));
                }
                else if ( line.contains(TemplateSourceFiles) ) {
                    sources.forEach(it -> writer.format(FmtConfigItemPath, it));
                }
                else if ( line.contains(TemplateScripts) ) {
                    sortedList(getScripts()).forEach(it -> writer.format(FmtConfigItemPath, it));
                }
                else if ( line.contains(TemplateInclude) ) {
                    // Sorted again at each of the two include markers, which gives identical
                    // incDir lists in Debug and Release.
                    sortedList(getIncludeDirs()).forEach(it -> writer.format(FmtConfigPElem, it));
                }
                else if ( line.contains(TemplateMacros) ) {
                    // Entries are sorted by key so the file is identical between runs for the same
                    // macros; the TreeMap keeps that sorted order when iterating, and unlike
                    // Collectors.toMap it takes a macro without a value.
                    new TreeMap<>(getMacros())
                            .forEach((key, value) -> writer.format(FmtConfigElem, key, value != null ? value : EmptyMacroValue));
                }
                else if ( line.contains(TemplateSourceItem) ) {
                    // Uses the same sorted sources as the folder list, so each listed source also
                    // gets an item in each configuration.
                    sources.forEach(it -> writer.format(FmtSourceItem, it));
                }
                else {
                    // Every line without a marker, including the closing tags around spliced
                    // entries, is copied verbatim.
                    writer.println(line);
                }
            }
        });
    }

    /**
     * Copies into a new list before sorting, so the collection passed in keeps its order, and sets
     * work too; natural String order is case-sensitive, so Main.cpp sorts before app.cpp. Empty
     * input gives an empty list and so no entries.
     */
    private Collection<String> sortedList(Collection<String> list) {
        List<String> sorted = new ArrayList<>(list);
        Collections.sort(sorted);
        return sorted;
    }
}
