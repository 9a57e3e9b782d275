/*
 * Exercises the wizard's S-expression engine from text to result. SParser output is evaluated in a
 * TestEnvironment; a template loaded from the sample resource gives a string parameter and actions
 * that write a file; and a parameter's check-valid expression that yields a message makes isValid
 * throw InvalidValue.
 */
package com.weldero.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.wizard.parameters.InvalidValue;
import com.weldero.wizard.parameters.PString;
import com.weldero.wizard.parameters.Parameter;

import org.junit.jupiter.api.Test;

class WizardEngineTest {

	@Test
	void parsesAndEvaluatesInAnEnvironment() throws EvalException {
		TestEnvironment env = new TestEnvironment();
		env.put("name", new SString("Foo"));
		// name is Foo, so the if takes its first branch: Foo plus bar gives Foobar, which is
		// upper-cased to FOOBAR.
		SExpr result = new SParser().parse("(if (= name \"Foo\") (to-upper (+ name \"bar\")) \"no\")").evaluate(env);
		assertEquals(new SString("FOOBAR"), result);
	}

	@Test
	void configLspGivesATemplateWhoseActionsWriteFiles() throws Exception {
		WizardTemplateLoader loader = new WizardTemplateLoader();
		TestEnvironment env = new TestEnvironment(loader);
		STemplate template = loader.registerTemplate(new JarResource("/com/weldero/wizard/sample"), env);
		assertEquals("Sample object", template.getProperty("title"));
		PString param = (PString) template.getParameters().iterator().next();
		assertEquals("Greeter", param.getDefault(env));

		// The parameter's value is put in the environment before validation and before the actions
		// run, since both look it up by name.
		env.put(param.getName(), new SString(param.getDefault(env)));
		assertTrue(param.isValid(env));
		for (SExpr action : template.getActions())
			action.evaluate(env);
		// The action writes through createFileWithContents, so its text lands in env.files under
		// out/Greeter.os.
		assertEquals("public object Greeter\nend\n", env.files.get("out/Greeter.os"));
	}

	@Test
	void aParameterFailingItsCheckReportsTheMessage() throws Exception {
		TestEnvironment env = new TestEnvironment();
		Parameter param = (Parameter) new SParser().parse(
				"(string name \"Object name\" (@check-valid (if (non-empty? name) True \"A name is required\")))").evaluate(env);
		env.put("name", new SString(""));
		InvalidValue ex = assertThrows(InvalidValue.class, () -> param.isValid(env));
		assertEquals("A name is required", ex.getMessage());
	}
}
