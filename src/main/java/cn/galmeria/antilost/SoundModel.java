/*
 * Holds one alert sound: a display name and its sound source, which is either a file path or, for
 * built-in sounds, a resource id kept as text.
 */
package cn.galmeria.antilost;

public class SoundModel {

    private String name;
    private String soundFile;
    private boolean system = false;

    public SoundModel(String name, String soundFile){
        this.name = name;
        this.soundFile = soundFile;
    }

    public SoundModel(String name, int soundId){
        this.name = name;
        this.soundFile = "" + soundId;
        this.system = true;
    }

    @Override
    public boolean equals(Object o) {

        boolean result = false;

        if (o == null || !(o instanceof SoundModel)) {
            return result;
        }

        SoundModel model = (SoundModel) o;

        // Equality uses only the name, so two models with the same name but different files are
        // equal.
        result = this.name.equals(model.getName());

        return result;
    }

    public boolean isSystem() {
        return system;
    }

    public String getName() {
        return name;
    }

    public String getSoundFile() {
        return soundFile;
    }
}
