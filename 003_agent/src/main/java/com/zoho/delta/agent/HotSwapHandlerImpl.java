package com.zoho.delta.agent;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.manageengine.au.SDAutoUpgradeUtil;

import java.util.HashMap;

public class HotSwapHandlerImpl implements HotSwapHandler {

  public void preInvoke() {
  }

  public void postInvoke() {
  }

  public void revertPreInvoke(Throwable t) {
  }

  public void revertPostInvoke(Throwable t) {
  }

  @Override
  public boolean allowPatchUpgrade(XmlData patchXmlData) {
    try {
      boolean isHotSwapEnabled = false ;
      HashMap<String, Object> hashmap = SDAutoUpgradeUtil.getInstance().getAuSettingsHashmap();
      // Empty settings keep hot swap disabled, so the patch upgrade is refused.
      if(!hashmap.isEmpty()){
       // A missing or null value fails on unboxing, and the catch below rethrows that as
       // RuntimeException.
       isHotSwapEnabled =  (Boolean) hashmap.get("isHotswapEnabled");
      }
      return isHotSwapEnabled;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
