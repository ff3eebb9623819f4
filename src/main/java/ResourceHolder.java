/**
 * Marks a class that holds the game's resource tables.
 */
public interface ResourceHolder {
}
