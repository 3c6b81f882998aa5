// Stand-in for the sky map app: answers "t\n" with the telescope position "ra/dec" a run sets.
package standin;

public class SkyMap extends BtPeer {
    private volatile String mPos = "0.0/0.0";

    public SkyMap(String name, String address) {
        super(name, address, SPP_UUID);
    }

    public void setPosition(float ra, float dec) { mPos = ra + "/" + dec; }

    @Override
    protected void answer(String msg) {
        if (msg.equals("t\n")) send(mPos);
    }
}
