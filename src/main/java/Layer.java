/**
 * A particle-emitter layer of a sprite frame: its particle nodes, the sprites it emits and its
 * emitter settings. SpritePart.duplicate copies it field by field.
 */
public final class Layer {
    FrameNode[] nodes;
    SpritePlayer[] sprites;
    int type;
    int startX;
    int startY;
    int rangeX;
    int rangeY;
    int speedMin;
    int speedMax;
    int angle;
    int angleRange;
    int gravityX;
    int gravityY;
    int lifeMin;
    int lifeMax;
    int rate;
    int maxCount;
    int colorStart;
    int colorEnd;
    int scaleStart;
    int scaleEnd;
    int alphaStart;
    int alphaEnd;
    int delay;
    int duration;
    int spin;
    int flags;
}
