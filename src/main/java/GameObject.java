/**
 * Element type of GameCanvas.gameObjects, a table that nothing fills or reads yet.
 */
public final class GameObject {
}
