/**
 * One particle of a Layer. SpritePart.duplicate gives each copied layer fresh nodes; no node state
 * is copied.
 */
public final class FrameNode {
}
