/*
 * Runs after the validation phase of each JSF request and walks the current view's component tree.
 * It clears inputs that failed validation without a submitted value, so they render empty and
 * valid again. afterPhase starts the walk at the view root, and resetFields recurses through
 * nested children.
 */
package garmevik.webutillib.listener;

import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class ResetFieldListener implements PhaseListener
{
    private static final long serialVersionUID = 1265289445696297775L;

    @Override
    public void afterPhase(PhaseEvent event) {
        final UIViewRoot root = event.getFacesContext().getViewRoot();
        if (null != root) {
            reset(root);
        }

    }

    @Override
    public void beforePhase(PhaseEvent event) {
    	/* Unused */    
    }

    @Override
    public PhaseId getPhaseId() {
        // Registering for PROCESS_VALIDATIONS means the walk sees the valid flags that validation
        // has just set.
        return PhaseId.PROCESS_VALIDATIONS;
    }

    private void reset(UIViewRoot root) {
        final List<UIComponent> compList = root.getChildren();
        if (null != compList && !compList.isEmpty()) {
            for (final UIComponent c : compList) {
                resetFields(c);
            }
        }
    }

    private void resetFields(UIComponent baseComponent) {
        for (final UIComponent component : baseComponent.getChildren()) {
            if (component.getChildCount() > 0) {
                resetFields(component);
            }
            if (component instanceof UIInput) {
                // Only an input with no submitted value and an invalid flag is reset; one whose
                // submitted value is still present keeps its error state.
                if (null == ((UIInput) component).getSubmittedValue() && !((UIInput) component).isValid()) {
                    ((UIInput) component).setValue(null);
                    ((UIInput) component).setValid(true);
                }
            }
        }
    }
}
