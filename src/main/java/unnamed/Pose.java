/*
 * Holds a pose's frame numbers and value byte, filled in by AnimationSet parsing.
 */
package unnamed;

public final class Pose {
    public int frameCount;
    public int[] frames;
    public int value;

    public Pose(int count) {
        this.frameCount = count;
        this.frames = new int[count];
        this.value = 0;
    }
}
