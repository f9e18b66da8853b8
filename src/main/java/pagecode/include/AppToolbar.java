package pagecode.include;

import pagecode.PageCodeBase;

/**
 * 
 * Page Code Class : AppToolbar
 * Composition      : AppToolbar
 * 
 */
public class AppToolbar extends PageCodeBase {

}
