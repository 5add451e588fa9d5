package unnamed;

public abstract class Engine extends GameCanvasBase {
}
