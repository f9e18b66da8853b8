/*
 * Resolves a component id to its client id by searching the current view's component tree
 * depth-first, starting at the view root. getClientId drives the private recursive findComponent
 * and returns null when no component carries that id.
 */
package garmevik.webutillib.util;

import java.util.Iterator;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Faces Util
 * 
 */
public class FacesUtil {

    private FacesUtil() {
    }

    /**
     * Get clientId
     * 
     * @param componentId
     * @return clientId
     */
    public static String getClientId(String componentId) {
        // The current context is used without a null check, so this only works during an active
        // faces request.
        FacesContext context = FacesContext.getCurrentInstance();
        UIViewRoot root = context.getViewRoot();
        UIComponent component = findComponent(root, componentId);
        String clientId = null;
        if (component != null)
            clientId = component.getClientId(context);
        return clientId;
    }

    /**
     * Find component
     * 
     * @param component
     * @param id
     * @return UIComponent
     */
    private static UIComponent findComponent(UIComponent component, String id) {
        // A match is tested before descending, so the first match in pre-order wins; with
        // duplicate ids under different naming containers, the earliest one found is returned. A
        // null id throws here.
        if (id.equals(component.getId()))
            return component;
        Iterator<UIComponent> children = component.getFacetsAndChildren();
        while (children.hasNext()) {
            // Facets and children are searched in iterator order.
            UIComponent childfound = findComponent(children.next(), id);
            if (childfound != null)
                return childfound;
        }
        return null;
    }
}
