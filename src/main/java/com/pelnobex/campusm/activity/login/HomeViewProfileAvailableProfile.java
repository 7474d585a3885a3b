/*
 * The AvailableProfile profile list, unchanged, under another activity name.
 */
package com.pelnobex.campusm.activity.login;

import com.pelnobex.campusm.activity.profile.AvailableProfile;

public class HomeViewProfileAvailableProfile extends AvailableProfile {
}
