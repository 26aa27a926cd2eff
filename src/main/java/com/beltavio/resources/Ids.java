/*
 * Four int constants, 2131886080 to 2131886083, numbered one apart in name order.
 */
package com.beltavio.resources;

public final class Ids {
  public static final int capture = 2131886080;
  
  public static final int encode = 2131886081;
  
  public static final int history = 2131886082;
  
  public static final int ua_mc_action_mode = 2131886083;
}
