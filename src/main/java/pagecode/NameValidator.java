/*
 * Rejects a missing or blank name in the upload example by reporting the bundle's "name_required"
 * message through the shared message helper.
 */
package pagecode;

import garmevik.webutillib.util.MessageUtil;
import garmevik.webutillib.validation.BaseValidator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

/**
 * Validator of the upload example: a name is required.
 */
public class NameValidator extends BaseValidator {

	@Override
	public void val(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		// Whitespace-only input counts as empty, so "  " fails just as null does.
		if (value == null || value.toString().trim().isEmpty()) {
			MessageUtil.showValidatorMessage(context, "name_required", Upload.BUNDLE);
		}
	}
}
