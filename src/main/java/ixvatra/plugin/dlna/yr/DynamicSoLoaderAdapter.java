/*
 * Loads native libraries for the player controller through the SDK's library manager, always from
 * the package named by DlnaManager. For "exdlna" and "airplay" it first loads their dependencies
 * in a fixed order, then loads the requested library itself; any other name is loaded alone.
 */
package ixvatra.plugin.dlna.yr;

import com.ex.controller.ExPlayerController;
import com.sunrain.toolkit.utils.log.L;

import dradelor.sdk.support.ISoManager;
import dradelor.sdk.support.core.EsProxy;

import java.util.Objects;

public class DynamicSoLoaderAdapter implements ExPlayerController.SoLoaderAdapter {
    @Override
    public void loadSo(String so) {
        System.out.println("loadSo:"+so);
        ISoManager soManager = EsProxy.get().getSoManager();
        if (Objects.equals(so,"exdlna")){
            soManager.loadLibrary(DlnaManager.SO_PACKAGE_NAME,"c++_shared");
            soManager.loadLibrary(DlnaManager.SO_PACKAGE_NAME,"excommon");
        }
        else if (Objects.equals(so,"airplay")){
            soManager.loadLibrary(DlnaManager.SO_PACKAGE_NAME,"c++_shared");
            try {
                // oboe is optional: its failure is logged and loading goes on, while failures of
                // the other loads propagate to the caller.
                soManager.loadLibrary(DlnaManager.SO_PACKAGE_NAME,"oboe");
            }catch (Throwable e){
                L.logWF("load oboe error");
            }
            soManager.loadLibrary(DlnaManager.SO_PACKAGE_NAME,"excommon");
            soManager.loadLibrary(DlnaManager.SO_PACKAGE_NAME,"exdlna");
        }
        // For "airplay" the full order is c++_shared, oboe, excommon, exdlna, then airplay.
        soManager.loadLibrary(DlnaManager.SO_PACKAGE_NAME, so);
    }
}
