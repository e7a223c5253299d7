package fr.mivodor.flatdb4geonames.gui.views.help;

/**
 * Anchor of the help resources; the statistics panel finds its HTML template through this class.
 */
public class TutorialDialog {
}
