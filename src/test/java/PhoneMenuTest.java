/*
 * Starts the phone with no emulator service reachable. It checks the initialisation error alert,
 * the phone's own menu, Help and Back, and that Connect Settings keeps only a saved choice. Tests
 * run in name order on one running MIDlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The phone's own menu, with no Bluetooth stack reachable. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneMenuTest extends PhoneHarness
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Without the air, the stack's connection is taken and then dropped, so initialisation
        // fails after the MIDlet has started.
        startPhone(false);
    }

    @Test
    public void a_noStackShowsError() throws Exception
    {
        Alert alert = (Alert) waitFor("Can't inititialize bluetooth");
        assertSame(AlertType.ERROR, alert.getType());
    }

    @Test
    public void b_menuAfterSplash() throws Exception
    {
        List menu = (List) waitFor("ReConnect...");
        assertEquals("[ReConnect..., Search..., Connect Settings, Help]", items(menu).toString());
    }

    @Test
    public void c_helpAndBack() throws Exception
    {
        List menu = (List) waitFor("ReConnect...");
        choose("Help");
        waitFor("universal PC remote controller");
        command("Back");
        // Back returns the very same List object, not a new one.
        assertSame(menu, waitFor("ReConnect..."));
    }

    @Test
    public void d_connectSettingsKept() throws Exception
    {
        choose("Connect Settings");
        List settings = (List) waitFor("[Direct (Default), COM Port]");
        assertEquals(0, settings.getSelectedIndex());
        choose("COM Port");
        // Save stores index 1, COM Port.
        command("Save");
        choose("Connect Settings");
        waitFor("[Direct (Default), COM Port]");
        assertEquals(1, settings.getSelectedIndex());
        // Changed but left with Back, so it is not saved: the next visit still shows index 1.
        settings.setSelectedIndex(0, true);
        command("Back");
        choose("Connect Settings");
        waitFor("[Direct (Default), COM Port]");
        assertEquals(1, settings.getSelectedIndex());
    }
}
