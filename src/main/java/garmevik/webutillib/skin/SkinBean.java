package garmevik.webutillib.skin;

import garmevik.coreutillib.system.PromotionLevel;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/**
 * Configuration Skin Bean that hold the current skin for the user
 *
 */
@SessionScoped
@Named
public class SkinBean implements Serializable {

    /** Generated SUID */
    private static final long serialVersionUID = 1L;

    /**
     * These are the values the constructor and changeSkin assign. setSkin accepts any string.
     */
    public static final String TEST_ENV_SKIN = "test";
    public static final String SYST_ENV_SKIN = "syst";
    public static final String PROD_DEV_ENV_SKIN = "prod";

    public static final String APPLICATION_BASIC_LAYOUT_URL = "/layout/applicationLayout.xhtml";

    /**
     * Current skin, set from the environment
     */
    private String skin;

    /**
     * Constructor - verify which environment are we at and set the default skin for this
     * environment
     */
    public SkinBean() {
        //Checking the environment
        //Test
        if (PromotionLevel.is(PromotionLevel.test)) {
            // If no promotion level matches, skin stays null.
            skin = TEST_ENV_SKIN;
        } else if (PromotionLevel.is(PromotionLevel.syst)) { //Syst
            skin = SYST_ENV_SKIN;
        } else if (PromotionLevel.is(PromotionLevel.prod) || PromotionLevel.is(PromotionLevel.ontw)) { //Prod or dev mode
            skin = PROD_DEV_ENV_SKIN;
        }
    }

    /**
     * Getter for the skin variable
     *
     * @return String
     */
    public String getSkin() {
        return skin;
    }

    /**
     * Setter for the skin variable
     *
     * @param skin String
     */
    public void setSkin(final String skin) {
        this.skin = skin;
    }

    /**
     * Change current skin by setting the new coresponding Environment Variable. If the variable is not valid we skip it with default or current set value
     *
     * @param env String which correspond to the new environment acquired by the user
     */
    public void changeSkin(final String env) {
        // Any other result of from leaves the current skin unchanged.
        PromotionLevel promotionLevel = PromotionLevel.from(env);
        if (promotionLevel == PromotionLevel.test) {
            setSkin(TEST_ENV_SKIN);
        } else if (promotionLevel == PromotionLevel.syst) {
            setSkin(SYST_ENV_SKIN);
        } else if (promotionLevel == PromotionLevel.prod || promotionLevel == PromotionLevel.ontw) {
            setSkin(PROD_DEV_ENV_SKIN);
        }
    }

    /**
     * <b>getIsChangeSkinMenuShown</b><br>
     * <p>This method defines if the changeSkin menu item is shown to the user.
     * <br />
     * We show this possibility only at ONTW (DEV) pplication.
     * <br /><br /><br />
     * @return boolean - true if the changeSkin menu item is shown
     */
    public boolean getIsChangeSkinMenuShown() {
        // True only in ontw.
        if (PromotionLevel.is(PromotionLevel.ontw)) return true;
        return false;
    }

    /**
     * Getter for the basic layout file that must be imported by each component used in the application.
     *
     * @return String corespoding to the template url applied for each page
     */
    public String getBasicTemplateUrl() {
        return APPLICATION_BASIC_LAYOUT_URL;
    }

}
