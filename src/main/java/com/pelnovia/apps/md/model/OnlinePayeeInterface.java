package com.pelnovia.apps.md.model;

/**
 * The payee name and postal address that the online banking (OFX) code reads and fills on
 * payees, payments and downloaded transactions alike.
 */
public interface OnlinePayeeInterface
{
  public String getPayeeName();
  public void setPayeeName(String name);

  public String getAddr1();
  public void setAddr1(String addr);
  public String getAddr2();
  public void setAddr2(String addr);
  public String getAddr3();
  public void setAddr3(String addr);

  public String getCity();
  public void setCity(String city);
  public String getState();
  public void setState(String state);
  public String getPostalCode();
  public void setPostalCode(String postalCode);
  public String getCountry();
  public void setCountry(String country);
  public String getPhone();
  public void setPhone(String phone);
}
