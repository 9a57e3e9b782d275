/*
 * Compiles small ospace source folders into .oll files with OLLTools.compileOSpace, then reads
 * them back through ConcreteTypeLibrary and, for documentation, straight from the SQLite file over
 * JDBC. One test compiles the same object twice into one file to check that a rebuild replaces its
 * features rather than adding to them. The other stores two objects whose names differ only where
 * one has an underscore, to check that looking up one of them by name does not also pick up the
 * other.
 */
package com.weldero.oscript.parser.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oscript.tools.ConcreteTypeLibrary;
import com.weldero.oscript.tools.types.KOSTypeObjRefInstance;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectBuilderTest {

	@Test
	void rebuildingReplacesTheFeaturesOfTheStoredObject(@TempDir File dir) throws Exception {
		File ospace = new File(dir, "space");
		ospace.mkdir();
		File source = new File(ospace, "Obj.os");
		File oll = new File(dir, "space.oll");
		Files.writeString(source.toPath(), "package space\npublic object Obj\n\tpublic Integer fOld = 1\nend\n");
		OLLTools.compileOSpace(ospace, oll);
		Files.writeString(source.toPath(), "package space\npublic object Obj\n\tpublic Integer fNew = 2\nend\n");
		// This is the second compile into the same oll, so fOld must be gone rather than merged
		// with fNew.
		OLLTools.compileOSpace(ospace, oll);

		KOSTypeObjRefInstance obj = new ConcreteTypeLibrary(List.of(oll)).getModel("space::Obj");
		assertTrue(obj.hasFeature("fNew"));
		assertFalse(obj.hasFeature("fOld"));
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + oll)) {
			PreparedStatement doc = conn.prepareStatement("SELECT objectid FROM featureinfo WHERE name = ?");
			// The name is bound with its single quotes included, the form the featureinfo rows are
			// expected to hold.
			doc.setString(1, "'fNew'");
			assertTrue(doc.executeQuery().next(), "the documentation row of the new feature");
		}
	}

	@Test
	void anUnderscoreInAnObjectNameIsNoWildcard(@TempDir File dir) throws Exception {
		File ospace = new File(dir, "space");
		ospace.mkdir();
		Files.writeString(new File(ospace, "AbXc.os").toPath(), "package space\npublic object AbXc\n\tpublic Integer fX = 1\nend\n");
		// If the underscore counted as a one-character wildcard, AbXc would match Ab_c too, and fX
		// would leak into the model checked below.
		Files.writeString(new File(ospace, "Ab_c.os").toPath(), "package space\npublic object Ab_c\n\tpublic Integer fUnder = 2\nend\n");
		File oll = new File(dir, "space.oll");
		OLLTools.compileOSpace(ospace, oll);

		KOSTypeObjRefInstance obj = new ConcreteTypeLibrary(List.of(oll)).getModel("space::Ab_c");
		assertTrue(obj.hasFeature("fUnder"));
		assertFalse(obj.hasFeature("fX"));
	}
}
