/*
 * Loads a binary animation description and draws its animations from image strips. loadResource
 * reads a resource, runs the bytes through Decoder.decode, and parseStream reads the data in a
 * fixed order: per-layer frame rectangles, then animations that place frames from those layers at
 * offsets, then a width and height, then poses. It loads one image per name only after the data
 * parses. drawAnimation later looks up each part's rectangle by layer and frame number and cuts it
 * from that layer's image, reflecting it when mirrored is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSet {
    /**
     * Count of layers read from the first byte; partCounts and frames each have this length.
     */
    private int layerCount;
    private int[] partCounts;
    /**
     * Source rectangles indexed [layer][frame]; partCounts[layer] holds each row's length, which
     * drawAnimation checks before indexing a row.
     */
    private Frame[][] frames;
    public int animationCount;
    /**
     * Animations in file order; drawAnimation selects one by its position in this array.
     */
    public Animation[] animations;
    public int width;
    public int height;
    private int poseCount;
    public Pose[] poses;
    /**
     * One image per name passed at load, indexed by the same layer number as frames, so a part on
     * layer L is cut from images[L]; a null entry makes drawAnimation skip that layer's parts.
     */
    public Image[] images;
    /**
     * Static, so it is shared by every AnimationSet and replaced with the pose values of whichever
     * set was parsed most recently.
     */
    private static int[] poseIndices;
    /**
     * When true, drawAnimation reflects every part across the vertical line through the draw x.
     */
    public boolean mirrored;

    /**
     * Wraps the decoded bytes in a stream for parseStream and closes it afterwards; a failure to
     * close is only printed, and the parse result, possibly null, is still returned.
     */
    private static AnimationSet parseBytes(byte[] data, String[] imageNames) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        AnimationSet animationSet = parseStream(inputStream, imageNames);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return animationSet;
    }

    private static AnimationSet parseStream(InputStream inputStream, String[] imageNames) {
        AnimationSet animationSet = new AnimationSet();
        try {
            DataInputStream dataStream = new DataInputStream(inputStream);
            
            // Read as a signed byte, so at most 127 layers can be expressed; a negative count
            // makes the array allocation throw, and the catch below turns that into a null result.
            animationSet.layerCount = dataStream.readByte();
            animationSet.partCounts = new int[animationSet.layerCount];
            animationSet.frames = new Frame[animationSet.layerCount][];
            
            for (int layerIdx = 0; layerIdx < animationSet.layerCount; layerIdx++) {
                animationSet.partCounts[layerIdx] = dataStream.readShort();
                animationSet.frames[layerIdx] = new Frame[animationSet.partCounts[layerIdx]];
                
                for (int partIdx = 0; partIdx < animationSet.partCounts[layerIdx]; partIdx++) {
                    animationSet.frames[layerIdx][partIdx] = new Frame();
                    animationSet.frames[layerIdx][partIdx].srcX = dataStream.readShort();
                    animationSet.frames[layerIdx][partIdx].srcY = dataStream.readShort();
                    // Width and height are unsigned bytes (0 to 255) while x and y are signed
                    // shorts, so a frame can sit anywhere in a large image but is at most 255
                    // pixels on a side.
                    animationSet.frames[layerIdx][partIdx].srcW = dataStream.readByte() & 0xFF;
                    animationSet.frames[layerIdx][partIdx].srcH = dataStream.readByte() & 0xFF;
                }
            }
            
            animationSet.animationCount = dataStream.readShort();
            animationSet.animations = new Animation[animationSet.animationCount];
            
            for (int animIdx = 0; animIdx < animationSet.animationCount; animIdx++) {
                // Per animation: an unsigned part count, then for each part its layer byte, frame
                // short, transform byte and x and y offset shorts, in that order.
                int partCount = dataStream.readByte() & 0xFF;
                animationSet.animations[animIdx] = new Animation(partCount);
                Animation anim = animationSet.animations[animIdx];
                
                for (int partIdx = 0; partIdx < anim.count; partIdx++) {
                    anim.parts[partIdx] = dataStream.readByte() & 0xFF;
                    anim.frameIndices[partIdx] = dataStream.readShort();
                    anim.flags[partIdx] = dataStream.readByte() & 0xFF;
                    anim.offsetX[partIdx] = dataStream.readShort();
                    anim.offsetY[partIdx] = dataStream.readShort();
                }
                
                // The clip rectangle is present only when this flag is set, but the bounds
                // rectangle after it is always present, so the flag decides how many bytes follow.
                anim.hasClip = dataStream.readBoolean();
                
                if (anim.hasClip) {
                    anim.clipRect.srcX = dataStream.readShort();
                    anim.clipRect.srcY = dataStream.readShort();
                    anim.clipRect.srcW = dataStream.readShort();
                    anim.clipRect.srcH = dataStream.readShort();
                }
                
                anim.boundsRect.srcX = dataStream.readShort();
                anim.boundsRect.srcY = dataStream.readShort();
                anim.boundsRect.srcW = dataStream.readShort();
                anim.boundsRect.srcH = dataStream.readShort();
            }
            
            // Set-wide width and height, each read as an unsigned byte.
            animationSet.width = dataStream.readByte() & 0xFF;
            animationSet.height = dataStream.readByte() & 0xFF;
            
            animationSet.poseCount = dataStream.readShort();
            animationSet.poses = new Pose[animationSet.poseCount];
            poseIndices = new int[animationSet.poseCount];
            
            for (int poseIdx = 0; poseIdx < animationSet.poseCount; poseIdx++) {
                // Per pose: an unsigned count, that many short frame numbers, an unsigned value
                // byte (also copied into poseIndices) and one more boolean byte.
                int subPoseCount = dataStream.readByte() & 0xFF;
                animationSet.poses[poseIdx] = new Pose(subPoseCount);
                Pose pose = animationSet.poses[poseIdx];
                
                for (int subIdx = 0; subIdx < pose.frameCount; subIdx++) {
                    pose.frames[subIdx] = dataStream.readShort();
                }
                
                pose.value = dataStream.readByte() & 0xFF;
                poseIndices[poseIdx] = pose.value;
                dataStream.readBoolean(); // read and ignored
            }
            
            dataStream.close();
        } catch (Exception e) {
            // Any read error, including running out of data, is printed and yields null, and in
            // that case no images are loaded.
            e.printStackTrace();
            return null;
        }
        
        // Images load only after the whole stream parsed; imageNames must not be null, and its
        // order must follow layer numbers because drawing indexes images by layer.
        animationSet.images = new Image[imageNames.length];
        for (int imgIdx = 0; imgIdx < imageNames.length; imgIdx++) {
            animationSet.images[imgIdx] = GameView.loadImage(imageNames[imgIdx], 3);
        }
        return animationSet;
    }

    /**
     * Returns null when reading the resource or parsing fails; the bytes go through Decoder.decode
     * before parsing, so the resource holds the encoded form.
     */
    public static AnimationSet loadResource(String resourcePath, String[] imageNames) {
        try {
            InputStream inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            byte[] data = DrawUtil.readAllBytes(inputStream);
            data = Decoder.decode(data);
            return parseBytes(data, imageNames);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * animIndex must be below animationCount, because the array is indexed before the null check;
     * parts are drawn in stored order, so later parts paint over earlier ones.
     */
    public final void drawAnimation(Graphics graphics, int animIndex, int x, int y) {
        Animation anim = this.animations[animIndex];
        
        if (anim == null || images == null) {
            return;
        }
        
        for (int j = 0; j < anim.count; j++) {
            int partIdx = anim.parts[j];
            int frameIdx = anim.frameIndices[j];
            
            // Frame numbers at or beyond the layer's frame count are skipped rather than drawn.
            if (frameIdx < partCounts[partIdx]) {
                Frame frame = frames[partIdx][frameIdx];
                int srcX = frame.srcX;
                int srcY = frame.srcY;
                int srcW = frame.srcW;
                int srcH = frame.srcH;
                
                int transformFlags = anim.flags[j];
                int offsetX = anim.offsetX[j];
                int offsetY = anim.offsetY[j];
                
                // The swap pairs 0 with 2, 1 with 3, 4 with 6 and 5 with 7; transform values
                // outside 0 to 7 are left unchanged.
                if (mirrored) {
                    // swap the transform for its horizontally mirrored counterpart
                    switch (transformFlags) {
                        case 0: transformFlags = 2; break;
                        case 1: transformFlags = 3; break;
                        case 2: transformFlags = 0; break;
                        case 3: transformFlags = 1; break;
                        case 4: transformFlags = 6; break;
                        case 5: transformFlags = 7; break;
                        case 6: transformFlags = 4; break;
                        case 7: transformFlags = 5; break;
                    }
                    // Reflects the part's horizontal span about x: with offsetX 4 and srcW 10 the
                    // part covered x+4 to x+14 and now covers x-14 to x-4.
                    offsetX = -(offsetX + srcW);
                }
                
                // A missing image for the layer skips only this part; the remaining parts are
                // still drawn.
                if (images[partIdx] != null) {
                    DrawUtil.drawTransformedRegion(graphics, images[partIdx], 
                        srcX, srcY, srcW, srcH, transformFlags, x + offsetX, y + offsetY);
                }
            }
        }
    }
}
