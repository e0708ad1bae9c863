package net.minecraftforge.client.event;

/** Stand-in for Forge's class of this name, for builds and runs without the game; not Forge's code. */
public class RenderGameOverlayEvent {

    public enum ElementType { ALL }

    public final ElementType type;

    public RenderGameOverlayEvent(ElementType type) {
        this.type = type;
    }

    /** Posted after the overlay element is drawn. */
    public static class Post extends RenderGameOverlayEvent {
        public Post(ElementType type) {
            super(type);
        }
    }
}
