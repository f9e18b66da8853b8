/*
 * Checks that the listener, run after the validation phase, resets every invalid input that has no
 * submitted value, at any depth of the component tree. It clears the value and marks the input
 * valid again. The view root is a mock holding one panel with two inputs and a nested panel. The
 * FacesContext comes from Faces.request and is given the view root through Mockito, and Faces.done
 * ends it after the checks.
 */
package garmevik.webutillib.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import garmevik.webutillib.Faces;

import java.util.Arrays;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UIPanel;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.lifecycle.Lifecycle;

import org.junit.Test;

public class ResetFieldListenerTest {

	/**
	 * Every input starts invalid, as if its validation had failed, so only the submitted value
	 * decides whether the listener resets it.
	 */
	private static UIInput input(Object value, Object submitted) {
		UIInput input = new UIInput();
		input.setValue(value);
		input.setSubmittedValue(submitted);
		input.setValid(false);
		return input;
	}

	@Test
	public void failedInputsWithoutSubmittedValueAreReset() {
		UIInput failed = input("old", null);
		UIInput typed = input("old", "typed");
		UIInput nested = input("deep", null);
		UIPanel form = new UIPanel();
		UIPanel group = new UIPanel();
		group.getChildren().add(nested);
		form.getChildren().addAll(Arrays.<UIComponent>asList(failed, typed, group));
		UIViewRoot root = mock(UIViewRoot.class);
		when(root.getChildren()).thenReturn(Arrays.<UIComponent>asList(form));
		FacesContext context = Faces.request(null);
		when(context.getViewRoot()).thenReturn(root);

		ResetFieldListener listener = new ResetFieldListener();
		assertEquals(PhaseId.PROCESS_VALIDATIONS, listener.getPhaseId());
		listener.afterPhase(new PhaseEvent(context, PhaseId.PROCESS_VALIDATIONS, mock(Lifecycle.class)));

		assertNull(failed.getValue());
		assertTrue(failed.isValid());
		// The input inside the inner panel is reset too, so the listener walks nested children and
		// not only the first level.
		assertNull(nested.getValue());
		// An input that still holds a submitted value keeps both its value and its invalid state,
		// so what the user typed is not thrown away.
		assertEquals("old", typed.getValue());
		assertEquals(false, typed.isValid());
		Faces.done();
	}
}
