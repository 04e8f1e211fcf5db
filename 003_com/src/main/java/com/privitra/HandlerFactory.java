/*
 * Hands out one DeviceService per device type, creating it on first request and caching it for
 * later calls. Type 32 gives a SmartcardDevice, type 8 a FileSystemHandler and type 4 a
 * PrintSpool. Each new handler is initialized with the shared DeviceRedirect before it is stored,
 * so initialize runs once per cached handler. Any other type returns null, which callers must
 * handle.
 */
package com.privitra;

public final class HandlerFactory {

    private DeviceRedirect context;

    private DeviceService smartcardHandler;
    DeviceService driveHandler;
    private DeviceService printHandler;

    public HandlerFactory(DeviceRedirect r) {
        this.context = r;

    }

    public final DeviceService getHandler(int deviceType) {
        DeviceService handler = null;
        switch (deviceType) {
            case 32: {

                if (smartcardHandler == null) {
                    smartcardHandler = new SmartcardDevice();
                    smartcardHandler.initialize(context);
                }
                handler = smartcardHandler;
                break;
            }
            case 8: {
                if (driveHandler == null) {
                    driveHandler = new FileSystemHandler();
                    driveHandler.initialize(context);

                }
                handler = driveHandler;
                break;
            }
            case 4: {

                if (printHandler == null) {
                    // the folder that DeviceRedirect's creator hands in second (RdpRunner: the disposable www folder)
                    printHandler = new PrintSpool(context.wwwRoot);
                    printHandler.initialize(context);
                }
                handler = printHandler;
                break;
            }
            default:
                break;
        }
        return handler;
    }

}
