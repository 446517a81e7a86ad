/*
 * Stand-in for the rotator (a device): a BLE peripheral simulated on Robolectric's Bluetooth
 * shadows, so that the real RxAndroidBle client runs between the library and it. It advertises
 * PivoUuids.SERVICE, offers the write characteristic and two notifying ones, and answers each
 * written command from what it was sent and its own state.
 */
package app.pivo.android.prosdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import app.pivo.android.prosdk.drive.PivoUuids;
import app.pivo.android.prosdk.util.Direction;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

public class SimulatedRotator implements AutoCloseable {

  public static final UUID NOTIFY_1 = UUID.fromString("7a1c0003-52d4-4c8e-9b3f-2e6d8f1a0b57");
  public static final UUID NOTIFY_2 = UUID.fromString("7a1c0004-52d4-4c8e-9b3f-2e6d8f1a0b57");
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final String address;
  /** The model byte and version number of its version reply. */
  public final int model;
  public final int version;
  /** The secret of its firmware version, by the library's authentication rule. */
  public int secretNum;
  public volatile String name;
  public volatile int battery = 87;

  /** What it was told: the last rotation's direction, speed code and angle, and whether it stands. */
  public volatile Direction direction;
  public volatile int speedCode;
  public volatile int angle;
  public volatile boolean stopped = true;
  public volatile boolean authenticated;
  public final List<byte[]> received = new CopyOnWriteArrayList<>();

  private int challenge;
  private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> new Thread(r, "rotator-radio"));
  private volatile BluetoothGatt gatt;
  private volatile BluetoothGattCallback central;
  private BluetoothGattCharacteristic notifyChar;

  public SimulatedRotator(String name, String address, int model, int version) {
    this.name = name;
    this.address = address;
    this.model = model;
    this.version = version;
    this.secretNum = 0x5EC2E7A1 ^ (version * 0x9E3779B9);
  }

  /** Registers it with the adapter and starts advertising, to running scans too. */
  public BluetoothDevice attach(BluetoothAdapter adapter) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    ScanResult result = new ScanResult(device, advertisement(), -50, SystemClock.elapsedRealtimeNanos());
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    scanner.addScanResult(result);
    for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
      ScanCallback callback = scan.scanCallback();
      if (callback != null && (scan.scanFilters().isEmpty()
          || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
    }
    return device;
  }

  private ScanRecord advertisement() {
    ByteArrayOutputStream ad = new ByteArrayOutputStream();
    ad.write(2);
    ad.write(0x01);
    ad.write(0x06);
    ad.write(17);
    ad.write(0x07);
    ad.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(PivoUuids.SERVICE.getLeastSignificantBits())
        .putLong(PivoUuids.SERVICE.getMostSignificantBits()).array());
    byte[] n = name.getBytes(StandardCharsets.UTF_8);
    ad.write(n.length + 1);
    ad.write(0x09);
    ad.writeBytes(n);
    return ScanRecord.parseFromBytes(ad.toByteArray());
  }

  private BluetoothGattCharacteristic notifying(UUID uuid) {
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    c.addDescriptor(new BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    return c;
  }

  private void onConnectGatt(BluetoothGatt newGatt) {
    BluetoothGattService service = new BluetoothGattService(PivoUuids.SERVICE,
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    notifyChar = notifying(NOTIFY_1);
    BluetoothGattCharacteristic second = notifying(NOTIFY_2);
    BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(
        PivoUuids.WRITE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    service.addCharacteristic(writeChar);
    service.addCharacteristic(notifyChar);
    service.addCharacteristic(second);

    ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
    BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    shadowGatt.addDiscoverableService(service);
    shadowGatt.allowCharacteristicNotification(notifyChar);
    shadowGatt.allowCharacteristicNotification(second);
    central = shadowGatt.getGattCallback();
    // Sees each write as it completes; BluetoothManager's device list tells RxAndroidBle the link.
    shadowGatt.setGattCallback(new BluetoothGattCallback() {
      @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
        List<?> linked = ReflectionHelpers.getField(shadowOf(manager), "bleDevices");
        linked.clear();
        if (state == BluetoothProfile.STATE_CONNECTED) {
          shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, g.getDevice());
        }
        central.onConnectionStateChange(g, status, state);
      }
      @Override public void onServicesDiscovered(BluetoothGatt g, int status) { central.onServicesDiscovered(g, status); }
      @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { central.onDescriptorWrite(g, d, status); }
      @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] bytes = shadowGatt.getLatestWrittenBytes();
        central.onCharacteristicWrite(g, c, status);
        if (PivoUuids.WRITE_CHARACTERISTIC.equals(c.getUuid())) {
          received.add(bytes);
          byte[] reply = answer(bytes);
          if (reply != null) {
            radio.execute(() -> notifyCentral(reply));
          }
        }
      }
    });
    gatt = newGatt;
    radio.execute(() -> shadowGatt.notifyConnection(address));
  }

  /** The reply to a command, or null; rotation and speed commands change its state. */
  synchronized byte[] answer(byte[] command) {
    if (command.length < 6) {
      return null;
    }
    switch (command[2]) {
      case 3:
        return new byte[] {5, -81, 3, (byte) model, 1, (byte) version};
      case 4:
        return new byte[] {5, -81, 4, 0, 1, (byte) battery};
      case 27: {
        byte[] reply = {5, -81, 27, 0, 0, 0, 0, 0, 0};
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
          reply[3 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return reply;
      }
      case 127:
        name = new String(command, 5, command.length - 5, StandardCharsets.ISO_8859_1);
        return acknowledge(command);
      case 111:
        return authenticate(command);
      case 0:
        stopped = true;
        return acknowledge(command);
      case 6:
      case 16:
        speedCode = command[3] & 0xff;
        return acknowledge(command);
      default:
        int code = command[2];
        if (code == 33 || code == 34 || code == 37 || code == 38) {
          direction = Direction.RIGHT;
        } else if (code == 35 || code == 36 || code == 39 || code == 40) {
          direction = Direction.LEFT;
        } else {
          return null;
        }
        speedCode = command[3] & 0xff;
        angle = command[5] & 0xff;
        stopped = false;
        return acknowledge(command);
    }
  }

  private static byte[] acknowledge(byte[] command) {
    byte[] reply = command.clone();
    reply[4] = 1;
    return reply;
  }

  /** Stage 0 brings the seed: answer the code and a challenge. Stage 2 brings the answer. */
  private byte[] authenticate(byte[] command) {
    if (command.length < 14) {
      return null;
    }
    ByteBuffer in = ByteBuffer.wrap(command);
    if (command[3] == 0) {
      int seed = in.getInt(6);
      challenge = new SecureRandom().nextInt();
      int code = Integer.rotateLeft(seed ^ secretNum, 7);
      return ByteBuffer.allocate(14).put(new byte[] {5, -81, 111, 1, 0, 0})
          .putInt(challenge).putInt(code).array();
    }
    if (command[3] == 2) {
      int expected = Integer.rotateLeft(challenge, 13) ^ secretNum;
      authenticated = command[5] == 1 && in.getInt(10) == expected;
      return new byte[] {5, -81, 111, 3, 0, (byte) (authenticated ? 1 : 0)};
    }
    return null;
  }

  /** A remote-control button: code is the button, flag and extra as the remote sends them. */
  public void press(int flag, int extra, int code) {
    radio.execute(() -> notifyCentral(new byte[] {5, -81, 5, (byte) flag, (byte) extra, (byte) code}));
  }

  private void notifyCentral(byte[] value) {
    notifyChar.setValue(value);
    central.onCharacteristicChanged(gatt, notifyChar);
  }

  @Override
  public void close() {
    radio.shutdownNow();
  }
}
