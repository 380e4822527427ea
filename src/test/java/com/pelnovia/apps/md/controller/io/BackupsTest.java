/*
 * Each test writes into a fresh temporary folder and builds its UserPreferences from config text
 * held in memory, so only the backup.* keys it gives matter. The folder listing after each write
 * shows which backups a save made, moved elsewhere or removed.
 */
package com.pelnovia.apps.md.controller.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.RootAccount;

/**
 * The backups a save makes (FileUtils.writeAccountsToFile) as the backup.* preferences say, and
 * the autosave file beside the data file.
 */
public class BackupsTest {

  @Test
  public void saveBacksUpThePreviousFileAndKeepsTheNewestBackups() throws Exception {
    File dir = Files.createTempDirectory("books").toFile();
    File data = new File(dir, "Home.mdinternal");
    UserPreferences prefs = prefs("\"backup.destroy_number\" = \"2\"");
    RootAccount root = root();
    FileUtils.writeAccountsToFile(root, data, 0, prefs); // a new file: nothing to back up yet
    assertArrayEquals(new String[]{"Home.mdinternal"}, dir.list());

    // Two older backups are faked as copies with times of 1000 and 2000 ms. The save adds its own
    // backup, and destroy_number 2 keeps the two newest, so the one timed 1000 goes.
    File older = new File(dir, "Home.mdinternal-2020-01-01"), old = new File(dir, "Home.mdinternal-2021-01-01");
    Files.copy(data.toPath(), older.toPath());
    Files.copy(data.toPath(), old.toPath());
    assertTrue(older.setLastModified(1000L) && old.setLastModified(2000L));
    FileUtils.writeAccountsToFile(root, data, 0, prefs);

    String[] names = dir.list();
    // After sorting, the bare data file name comes first and the dated names follow in date order,
    // so the older kept backup sits before today's.
    Arrays.sort(names);
    assertEquals(3, names.length); // the data file, today's backup and the newest older one
    assertEquals("Home.mdinternal-2021-01-01", names[1]);
    assertTrue(names[2].matches("Home\\.mdinternal-\\d{4}-\\d{2}-\\d{2}") && !names[2].equals(names[1]));
  }

  @Test
  public void backupGoesToTheChosenFolderOrNowhere() throws Exception {
    File dir = Files.createTempDirectory("books").toFile();
    File elsewhere = Files.createTempDirectory("backups").toFile();
    File data = new File(dir, "Home.mdinternal");
    RootAccount root = root();
    // The first save with default settings only creates the data file; the saves below each have a
    // file to back up.
    FileUtils.writeAccountsToFile(root, data, 0, prefs(""));

    // With no_backup, the second save leaves nothing beside the data file.
    FileUtils.writeAccountsToFile(root, data, 0, prefs("\"backup.backup_type\" = \"no_backup\""));
    assertArrayEquals(new String[]{"Home.mdinternal"}, dir.list());

    // With location_selected set, the backup goes to backup.location and the data folder keeps
    // only the data file.
    FileUtils.writeAccountsToFile(root, data, 0, prefs("\"backup.location_selected\" = \"y\"\n"
      + "\"backup.location\" = \"" + elsewhere.getPath() + "\""));
    assertArrayEquals(new String[]{"Home.mdinternal"}, dir.list());
    assertEquals(1, elsewhere.list().length);
    assertTrue(elsewhere.list()[0].startsWith("Home.mdinternal-"));
  }

  @Test
  public void autosaveLeavesTheFileAloneAndGoesOnTheNextSave() throws Exception {
    File dir = Files.createTempDirectory("books").toFile();
    File data = new File(dir, "Home.mdinternal");
    RootAccount root = root();
    UserPreferences prefs = prefs("\"backup.backup_type\" = \"no_backup\"");
    FileUtils.writeAccountsToFile(root, data, 0, prefs);
    byte[] saved = Files.readAllBytes(data.toPath());
    root.setDataFile(data);
    // This parameter marks a change that only the autosave should hold.
    root.setParameter("changed", "yes");

    // The autosave goes beside the data file under its name with a caret appended.
    FileUtils.saveAutoSaveFile(root, null);
    File autosave = new File(dir, "Home.mdinternal^");
    assertArrayEquals(saved, Files.readAllBytes(data.toPath()));
    assertEquals("yes", FileUtils.readAccountsFromFile(autosave, null).getParameter("changed"));

    // The next real save removes the autosave.
    FileUtils.writeAccountsToFile(root, data, 0, prefs);
    assertFalse(autosave.exists());
  }

  private static RootAccount root() {
    return new RootAccount(CurrencyTable.createDefaultTable("USD"),
      "/com/pelnovia/apps/md/view/resources/default_home.accts");
  }

  private static UserPreferences prefs(String settings) throws Exception {
    // The settings are wrapped in braces, the same form as the config.dict text in
    // OpenFailureTest.
    return new UserPreferences(new ByteArrayInputStream(("{\n" + settings + "\n}\n").getBytes("UTF8")));
  }
}
