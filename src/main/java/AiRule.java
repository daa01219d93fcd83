/** One row of /option/ai.txt: how a kind of monster thinks. */
public class AiRule {
  /**
   * Plain data. Nothing in this class checks the ranges of the fields.
   */
  public int kind, aggro, sightRange, castRange;
  /** flying: no collision, hovering above the player */
  public boolean stationary, flying, hasSpells, chases;
}
