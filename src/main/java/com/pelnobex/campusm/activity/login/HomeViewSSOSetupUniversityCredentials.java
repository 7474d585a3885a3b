/*
 * Same credentials screen as HomeViewSetupUniversityCredentials, under another activity name.
 */
package com.pelnobex.campusm.activity.login;

public class HomeViewSSOSetupUniversityCredentials extends HomeViewSetupUniversityCredentials {
}
