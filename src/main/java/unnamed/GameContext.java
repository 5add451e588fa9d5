package unnamed;

public class GameContext extends GameState
{
}
