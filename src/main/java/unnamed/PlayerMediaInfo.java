package unnamed;

/**
 * What the player knows of the media it plays.
 */
public class PlayerMediaInfo {
}
