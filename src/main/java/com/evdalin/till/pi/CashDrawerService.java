/*
 * Exposes a cash drawer as a service: reading TILL_CASHDRAWER_OPENED reports whether the drawer is
 * open, and setting it to 1 opens it, while every other property goes to the base handler.
 */
package com.evdalin.till.pi;

import java.io.IOException;

public abstract class CashDrawerService extends AbstractCommandHandler.Service {

  protected CashDrawerService(String path, String deviceID) {
    super(path, deviceID, Type.CASHDRAWER, null);
  }

  @Override
  protected TLV setProp(TLV prop) throws IOException {
    // Any value other than 1 falls through to the base class; the reply carries 1 or 0 from
    // openCashDrawer's result, not the requested value.
    if (prop.tag() == TLV.Tag.TILL_CASHDRAWER_OPENED && prop.numValue() == 1)
      return new TLV(prop.tag(), openCashDrawer() ? 1L : 0L);

    return super.setProp(prop);
  }

  @Override
  protected TLV getProp(TLV.Tag tag) throws IOException {
    if (tag == TLV.Tag.TILL_CASHDRAWER_OPENED)
      return new TLV(tag, isCashDrawerOpen() ? 1L : 0L);

    return super.getProp(tag);
  }

  protected abstract boolean isCashDrawerOpen();

  protected abstract boolean openCashDrawer();
}
