/*
 * Lists three fixed plans, each pairing a code string, a display title and a numeric amount
 * exposed through getters.
 */
package com.norvino.info;

public enum VipTaocanEnum {
  /**
   * Amounts are given as ints and widened to double by the constructor.
   */
  YJVIP("10", "永久VIP", 86), BNVIP("20", "一年VIP", 56), SYVIP("30", "三个月VIP", 26);

  private String code;
  private String title;
  private double amount;

  private VipTaocanEnum(String code, String title, double amounts) {
    this.code = code;
    this.title = title;
    this.amount = amounts;
  }

  public double getAmount() {
    return amount;
  }

  public String getCode() {
    return code;
  }

  public String getTitle() {
    return title;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
