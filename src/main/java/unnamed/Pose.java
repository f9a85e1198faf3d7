package unnamed;

/**
 * Holds count animation indices plus one byte read from the data file.
 */
public final class Pose {
    public int count;
    public int[] indices;
    public int value;

    public Pose(int count) {
        this.count = count;
        this.indices = new int[count];
        this.value = 0;
    }
}
