package mellevex.imsession;

/**
 * The state of one user's request that the pages hand to the toolboxes.
 */
public class IMSession {
}
