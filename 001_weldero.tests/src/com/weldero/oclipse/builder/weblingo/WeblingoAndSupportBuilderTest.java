/*
 * Reduces a sample source project to a core module that holds one WebLingo page, hello.html. It
 * then starts the server, runs a full build and checks that the page reaches the html folder of
 * the server home unchanged.
 */
package com.weldero.oclipse.builder.weblingo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.jupiter.api.Test;

public class WeblingoAndSupportBuilderTest {

	@Test
	public void webLingoFileOfCoreModuleIsCopiedToTheServer() throws Exception {
		SampleServer sample = new SampleServer("weblingo");
		try {
			// the sources of the core module only: a WebLingo page
			sample.source.getFolder("srcmodules/sample").delete(true, null);
			IFolder html = sample.source.getFolder("srcmodules/core/html");
			((IFolder) html.getParent()).create(true, true, null);
			html.create(true, true, null);
			// The backquoted "Hello" is a WebLingo expression, which the copied page must still
			// carry as written.
			String page = "<html>\n<body>\n`\"Hello\"`\n</body>\n</html>\n";
			html.getFile("hello.html").create(new ByteArrayInputStream(page.getBytes()), true, null);
			// The server starts only after the sources are in place, and the build follows the
			// start.
			sample.start();
			sample.source.build(IncrementalProjectBuilder.FULL_BUILD, null);
			// An exact text comparison: the page is copied, not evaluated or rewritten.
			assertEquals(page, Files.readString(sample.home.resolve("html/hello.html")));
		} finally {
			sample.close();
		}
	}
}
