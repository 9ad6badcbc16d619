/*
 * Application class that installs CurrentsDepend as its dependency provider and reports false from
 * isMagazines.
 */
package com.google.apps.dots.android.currents;

import com.google.apps.dots.android.dotslib.DotsApplication;

public class CurrentsApplication extends DotsApplication {

  @Override
  public void setupDependencies() {
    CurrentsDepend.setup(this);
  }

  @Override
  public boolean isMagazines() {
    return false;
  }
}
