/*
 * Writes a KDevelop project for the build: setup names two output files after the project and
 * records the config directory as an extra output, and generate fills one line template into each
 * file. The project template only gets the project name substituted. In the config template, the
 * include and macro placeholder lines are expanded from the task's include directories and macros,
 * and every other line is copied unchanged. generate writes to the File fields that setup assigns,
 * so setup has to run first.
 */
package sybelix.gradle.cppidegenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Generate KDevelop project.
 * 
 */
public class TaskKDevelop extends AbstractGenerateTask {

	/**
	 * Name of the generator.
	 */
	public static final String Name = "KDevelop";

	private static final String ProjectFileSuffix = ".kdev4/";
	private static final String ConfigDir = ".kdev4/";
	private static final String TemplateProjectName = "## project name ##";
	private static final String TemplateInclude = "## include ##";
	private static final String TemplateMacros = "## macros ##";
	private static final String FmtInclude = "%s=%s%n";
	private static final String FmtMacro = "%s=%s%n";
	private static final String EmptyMacroValue = "1";

	private static final String[] TemplateProject = {
		"[Project]",
		"Name=" + TemplateProjectName,
		"Manager=KDevGenericManager",
		};

	/**
	 * The two placeholder lines are each replaced as a whole by zero or more key=value lines.
	 */
	private static final String[] TemplateConfig = {
		"[Buildset]",
		"BuildItems=@Variant(\\x00\\x00\\x00\\t\\x00\\x00\\x00\\x00\\x00)",
		"",
		"[CustomDefinesAndIncludes][ProjectPath0]",
		"Path=.",
		"parseAmbiguousAsCPP=true",
		"parserArguments=-ferror-limit=100 -fspell-checking -Wdocumentation -Wunused-parameter -Wunreachable-code -Wall -std=c++14",
		"parserArgumentsC=-ferror-limit=100 -fspell-checking -Wdocumentation -Wunused-parameter -Wunreachable-code -Wall -std=c99",
		"",
		"[CustomDefinesAndIncludes][ProjectPath0][Compiler]",
		"Name=None",
		"",
		"[CustomDefinesAndIncludes][ProjectPath0][Defines]",
		TemplateMacros,
		"",
		"[CustomDefinesAndIncludes][ProjectPath0][Includes]",
		TemplateInclude,
		"",
		"[Project]",
		"VersionControlSupport=",
		};

	private File fileProject;
	private File fileConfig;

	/**
	 * Generate KDevelop project files.
	 * 
	 * @throws IOException
	 */
	@Override
	protected void generate() throws IOException {
		generateProject(fileProject);
		generateConfig(fileConfig);
	}

	@Override
	protected void setup() {
		// Clearing first keeps a repeated setup from listing the same files twice.
		getOutputFiles().clear();
		// For project name demo, the files are demo.kdev4 in the output directory and
		// .kdev4/demo.kdev4; File drops the trailing slash of the suffix.
		getOutputFiles().add(fileProject = new File(outputDirectory, getProjectName() + ProjectFileSuffix));
		getOutputFiles().add(fileConfig = new File(outputDirectory, ConfigDir + getProjectName() + ProjectFileSuffix));

		getExtraOutputFiles().clear();
		getExtraOutputFiles().add(new File(outputDirectory, ConfigDir));
	}

	/**
	 * Generate project file.
	 * 
	 * @param file
	 *            File object to write
	 * @throws IOException
	 */
	private void generateProject(File file) throws IOException {
		generateFile(file, writer -> {
			// Every line goes through replaceAll, but only the Name line holds the placeholder,
			// which has no regex metacharacters.
			for (String line : TemplateProject)
				writer.println(line.replaceAll(TemplateProjectName, getProjectName()));
		});
	}

	/**
	 * Generate config file
	 * 
	 * @param file
	 *            File object to write
	 * @throws IOException
	 */
	private void generateConfig(File file) throws IOException {
		generateFile(file, writer -> {
			for (String line : TemplateConfig) {
				if (line.contains(TemplateInclude)) {
					// Directories are numbered from 1 in sorted order, so b and a give 1=<abs>/a/
					// and 2=<abs>/b/.
					List<String> sortedDir = new ArrayList<>(getIncludeDirs());
					Collections.sort(sortedDir);

					Map<String, String> inc = new LinkedHashMap<>();
					int dir = 1;
					for (String it : sortedDir) {
						String path = new File(it).getAbsoluteFile().getPath();
						// A separator is appended when missing, and on Windows C:\inc is written
						// as C:\\inc\\.
						if (!path.endsWith(File.separator) && !path.endsWith("/") && !path.endsWith("\\"))
							path = path + File.separator;

						inc.put(Integer.toString(dir++), path.replace("\\", "\\\\"));
					}

					// Keys are unique, so the merge function never fires; sorting compares
					// strings, so with ten directories the lines run 1, 10, 2, and so on.
					inc.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey,
							Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)).forEach((key, value) -> {
						writer.format(FmtInclude, key, value);
					});
				} else if (line.contains(TemplateMacros)) {
					// Macros are written sorted by name, and a null value is written as 1.
					// A TreeMap, unlike Collectors.toMap, takes a macro without a value.
					new TreeMap<>(getMacros())
							.forEach((name, value) -> writer.format(FmtMacro, name, value != null ? value : EmptyMacroValue));
				} else {
					// Section headers and fixed settings are copied verbatim.
					writer.println(line);
				}
			}
		});
	}
}
