package lib.app.main.ui.home.model;

import support.lifecycle.Model;

/**
 * The home screen's model. It holds nothing yet.
 */
public class HomeViewModel extends Model {
}
