/*
 * Holds the switches of the "ide" build-script extension: one per supported IDE, plus whether
 * generation is tied to compile and clean. All of them start false, so no IDE task is created
 * unless a switch is turned on.
 */
package sybelix.gradle.cppidegenerator;

public class ConfigExtension {
    public boolean isAutoGenerate() {
        return autoGenerate;
    }

    public boolean isEclipse() {
        return eclipse;
    }

    public boolean isQtCreator() {
        return qtCreator;
    }

    public boolean isNetBeans() {
        return netBeans;
    }

    public boolean isKdevelop() {
        return kdevelop;
    }

    public void setAutoGenerate(boolean value) {
        autoGenerate = value;
    }

    public void setEclipse(boolean value) {
        eclipse = value;
    }

    public void setQtCreator(boolean value) {
        qtCreator = value;
    }

    public void setNetBeans(boolean value) {
        netBeans = value;
    }

    public void setKdevelop(boolean value) {
        kdevelop = value;
    }

    /**
     * When true, the plugin makes the development binary's compile task depend on the aggregate
     * generate task, and makes clean depend on the aggregate clean task.
     */
    private boolean autoGenerate;
    private boolean eclipse;
    private boolean qtCreator;
    private boolean netBeans;
    private boolean kdevelop;
}
