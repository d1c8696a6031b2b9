package jp.co.cyberagent.android.gpuimage.gles;

/**
 * Stand-in for the Grafika texture program the gpuimage fork carried: it only records which kind
 * of texture (a plain 2D texture or an external video texture) it draws.
 */
public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    private final ProgramType programType;

    public Texture2dProgram(ProgramType programType) {
        this.programType = programType;
    }

    public ProgramType getProgramType() {
        return programType;
    }
}
