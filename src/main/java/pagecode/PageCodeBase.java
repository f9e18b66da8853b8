package pagecode;

/**
 * Base class of the page code classes, one per page.
 */
public class PageCodeBase {

}
