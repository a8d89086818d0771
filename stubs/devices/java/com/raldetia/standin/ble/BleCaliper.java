package com.raldetia.standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.raldetia.caliperdriver.ble.eclatorq.EclatorqBluetoothSpec;
import com.raldetia.caliperdriver.ble.elias.BlueDATBluetoothSpecifications;
import com.raldetia.caliperdriver.ble.microtech.MicrotechBluetoothSpecifications;
import com.raldetia.caliperdriver.ble.mitutoyo.MitutoyoBluetoothSpecifications;
import com.raldetia.caliperdriver.ble.sylvac.SylvacBluetoothSpecifications;
import com.raldetia.caliperdriver.ble.tesa.TesaTLCBLEBluetoothSpecifications;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for a BLE caliper (or torque wrench) of one of the vendors the caliper driver knows. It
 * plays the device to RxAndroidBle through Robolectric's Bluetooth shadows: it advertises its name,
 * address and service, answers service discovery with its vendor's service and characteristics,
 * sends each reading in its vendor's byte format computed from the measured value, and answers the
 * commands written to it (unit, read). The device's radio events run on its own thread.
 */
public class BleCaliper {

    /** A vendor's GATT layout: service, data characteristic (indicated or notified), command and answer. */
    public enum Vendor {
        SYLVAC(SylvacBluetoothSpecifications.METROLOGY, SylvacBluetoothSpecifications.DATA_RECEIVED, true,
                SylvacBluetoothSpecifications.DATA_REQUEST_OR_COMMAND, SylvacBluetoothSpecifications.ANSWER_TO_REQUEST_OR_COMMAND),
        TESA(TesaTLCBLEBluetoothSpecifications.MEASUREMENT_DATA_SERVICE, TesaTLCBLEBluetoothSpecifications.READ_DATA, false,
                TesaTLCBLEBluetoothSpecifications.COMMAND, null),
        BLUEDAT(BlueDATBluetoothSpecifications.MEASUREMENT_DATA_SERVICE, BlueDATBluetoothSpecifications.READ_DATA, true, null, null),
        MICROTECH(MicrotechBluetoothSpecifications.SERVICE, MicrotechBluetoothSpecifications.DATA_CHARACTERISTIC, false, null, null),
        MITUTOYO(MitutoyoBluetoothSpecifications.SERVICE, MitutoyoBluetoothSpecifications.DATA_CHARACTERISTIC, false,
                MitutoyoBluetoothSpecifications.ANSWER_TO_REQUEST_OR_COMMAND, null),
        ECLATORQ(EclatorqBluetoothSpec.SERVICE, EclatorqBluetoothSpec.DATA_CHARACTERISTIC, false, EclatorqBluetoothSpec.DATA_CHARACTERISTIC, null);

        final String service, data, command, answer;
        final boolean indicates;

        Vendor(String service, String data, boolean indicates, String command, String answer) {
            this.service = service;
            this.data = data;
            this.indicates = indicates;
            this.command = command;
            this.answer = answer;
        }
    }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Units an Eclatorq wrench can show, by its frame's unit code, with their size in N·m. */
    private static final String[] TORQUE_UNITS = {"Nm", "lbf.in", "ft.lb", "kgf.cm"};
    private static final double[] TORQUE_IN_NM = {1, 0.1129848, 1.355818, 0.0980665};

    private final Vendor vendor;
    private final BluetoothDevice device;
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ble-caliper");
        thread.setDaemon(true);
        return thread;
    });
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    /** The measured length in mm, or torque in N·m. */
    private volatile double value;
    private volatile String unit;
    private int sequence;

    /** Puts the device in range of the phone's adapter, named and addressed, showing mm (N·m for Eclatorq). */
    public BleCaliper(Vendor vendor, String name, String address) {
        this.vendor = vendor;
        this.unit = vendor == Vendor.ECLATORQ ? "Nm" : "mm";
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Pairs the device with the phone, so the adapter lists it among its bonded devices. */
    public BleCaliper bond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return this;
    }

    /** Sets the unit the device shows: mm or in; Nm, lbf.in, ft.lb or kgf.cm on a torque wrench. */
    public BleCaliper show(String unit) {
        this.unit = unit;
        return this;
    }

    /** Sends one advertisement, which each running scan whose filters match receives. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? List.<ScanFilter>of() : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (callback != null && matches) {
                air.execute(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** The device's jaws (or wrench) hold a value, in mm or N·m; a read command answers with it. */
    public void hold(double value) {
        this.value = value;
    }

    /** The user measures a value (mm, or N·m) and presses the device's send button. */
    public void measure(double value) {
        this.value = value;
        // An Eclatorq wrench first registers itself; its reading follows the phone's reply.
        boolean register = vendor == Vendor.ECLATORQ && !received.contains("registered");
        air.execute(() -> send(vendor.data, register ? withCrc(new byte[] {(byte) 0xa7, 7, 0x01, 0x12, 0x34}) : reading()));
    }

    /** Drops the link with the given GATT status (133 is the stack's common error). */
    public void drop(int status) {
        BluetoothGatt current = gatt;
        air.execute(() -> app.onConnectionStateChange(current, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Whether a phone holds a GATT connection to the device. */
    public boolean isConnected() {
        ShadowBluetoothGatt shadow = gatt == null ? null : Shadow.extract(gatt);
        return shadow != null && shadow.isConnected() && !shadow.isClosed();
    }

    /** What the device received: text commands without their CR; for Eclatorq, the replies it accepted. */
    public List<String> received() {
        return received;
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(vendor.service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notify = vendor.indicates ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        add(shadow, service, vendor.data, notify);
        add(shadow, service, vendor.command, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(shadow, service, vendor.answer, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(service);
        this.gatt = gatt;
        air.execute(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Adds a characteristic, or adds properties to one the service has already. */
    private void add(ShadowBluetoothGatt shadow, BluetoothGattService service, String uuid, int properties) {
        if (uuid == null) {
            return;
        }
        BluetoothGattCharacteristic old = service.getCharacteristic(UUID.fromString(uuid));
        if (old != null) {
            service.getCharacteristics().remove(old);
            properties |= old.getProperties();
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.allowCharacteristicNotification(characteristic);
    }

    /** Sends bytes on a characteristic if the phone has switched its notifications or indications on. */
    private void send(String uuid, byte[] bytes) {
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic characteristic = current == null ? null : current.getService(UUID.fromString(vendor.service)).getCharacteristic(UUID.fromString(uuid));
        byte[] cccd = characteristic == null ? null : characteristic.getDescriptor(CCCD).getValue();
        if (cccd != null && cccd[0] != 0) {
            characteristic.setValue(bytes);
            app.onCharacteristicChanged(current, characteristic, bytes);
        }
    }

    /** The current value in the vendor's reading format and the unit the device shows. */
    private byte[] reading() {
        boolean inch = unit.equalsIgnoreCase("in");
        double shown = inch ? value / 25.4 : value;
        switch (vendor) {
            case SYLVAC:
                return text(String.format(Locale.US, inch ? "%+08.4f\r" : "%+08.3f\r", shown));
            case TESA:
                return text(String.format(Locale.US, inch ? "%.5f\r" : "%.3f\r", shown));
            case BLUEDAT:
                return text(String.format(Locale.US, "%.2f\r", shown));
            case MICROTECH: {
                byte[] magnitude = text(String.format(Locale.US, "%.2f", Math.abs(shown)));
                ByteBuffer frame = ByteBuffer.allocate(8 + magnitude.length);
                frame.put(2, (byte) (shown < 0 ? 0x06 : 0x02)).put(7, (byte) magnitude.length).position(8);
                return frame.put(magnitude).array();
            }
            case MITUTOYO: {
                int digits = inch ? 4 : 2;
                short mantissa = (short) Math.round(shown * Math.pow(10, digits));
                return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(0, (byte) 1).put(2, (byte) digits).putShort(3, mantissa).array();
            }
            default: {
                int code = List.of(TORQUE_UNITS).indexOf(unit);
                int raw = (int) Math.round(value / TORQUE_IN_NM[code] * 100);
                byte[] body = {(byte) 0xa7, 12, 0x04, 0, (byte) ++sequence, 0, (byte) code, 2, (byte) raw, (byte) (raw >> 8)};
                return withCrc(body);
            }
        }
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Eclatorq's frame check: CRC-CCITT (reflected, seed 0x8821) over the body, appended low byte first. */
    private static byte[] withCrc(byte[] body) {
        int crc = crc(body, body.length);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(body, 0, body.length);
        frame.write(crc & 0xff);
        frame.write(crc >> 8);
        return frame.toByteArray();
    }

    private static int crc(byte[] bytes, int length) {
        int crc = 0x8821;
        for (int i = 0; i < length; i++) {
            int data = (bytes[i] & 0xff) ^ (crc & 0xff);
            data ^= (data << 4) & 0xff;
            crc = (((data << 8) & 0xffff) | (crc >> 8)) ^ (data >> 4) ^ ((data << 3) & 0xffff);
        }
        return crc;
    }

    /** Advertising data: flags, complete local name and the vendor's 128-bit service UUID. */
    private byte[] advertisement() {
        byte[] name = text(device.getName());
        UUID service = UUID.fromString(vendor.service);
        ByteBuffer data = ByteBuffer.allocate(3 + 2 + name.length + 18).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09}).put(name).put(new byte[] {17, 0x07});
        return data.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
    }

    /** The device's reaction to what the phone writes: unit and read commands, Eclatorq's replies. */
    private void written(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        if (vendor == Vendor.ECLATORQ) {
            boolean valid = bytes.length > 2 && (bytes[0] & 0xff) == 0xa8 && crc(bytes, bytes.length - 2) == ((bytes[bytes.length - 2] & 0xff) | (bytes[bytes.length - 1] & 0xff) << 8);
            received.add(!valid ? "invalid" : bytes[2] == 0x01 ? "registered" : "ack " + bytes[6]);
            if (valid && bytes[2] == 0x01) {
                send(vendor.data, reading());
            }
            return;
        }
        String command = new String(bytes, StandardCharsets.US_ASCII).trim();
        received.add(command);
        if (command.equalsIgnoreCase("mm") || command.equalsIgnoreCase("in")) {
            unit = command.toLowerCase(Locale.US);
        } else if (command.equals("?") || (vendor == Vendor.MITUTOYO && command.equals("1"))) {
            send(vendor.answer != null ? vendor.answer : vendor.data, reading());
        }
    }

    /** The phone's GATT callback as the device's radio reaches it; writes are also handed to the device. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] bytes = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            air.execute(() -> written(characteristic, bytes));
        }
    }
}
