// Stand-in for the backup agent, the program on the protected machine that the server talks to
// (frames of a 4-byte big-endian length and one MasterMessage). It is no part of the server: it
// listens on a loopback port, lists one device backed by an image file, streams the image's
// blocks for a backup, writes restored files under the directory it is told, and starts and stops
// a temporary MariaDB (mariadbd, FEDERATED loaded) for a MySQL restore.
// Start: java -cp target/classes:$(cat target/classpath) agent.StandInAgent <port> <image file> [<key file>]
package agent;

import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.net.MasterProto;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class StandInAgent implements Runnable {
	private static final int DEFAULT_BLOCK_SIZE = 4096;

	private final File image;
	private final KeyPair keys;
	private final ServerSocket server;
	private final Map<String, Process> instances = new ConcurrentHashMap<String, Process>();
	private volatile Socket current;

	/**
	 * Binds 127.0.0.1:port (0 picks a free port); run() then serves one connection at a time.
	 */
	public StandInAgent(int port, File image, KeyPair keys) throws IOException {
		this.image = image;
		this.keys = keys;
		this.server = new ServerSocket();
		this.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static KeyPair newKeys() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: StandInAgent <port> <image file> [<key file>]");
			System.exit(2);
		}
		KeyPair keys;
		File keyFile = args.length > 2 ? new File(args[2]) : null;
		if (keyFile != null && keyFile.exists()) {
			RSAPrivateCrtKey priv = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
			keys = new KeyPair(KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(priv.getModulus(), priv.getPublicExponent())), priv);
		} else {
			keys = newKeys();
			if (keyFile != null)
				Files.write(keyFile.toPath(), keys.getPrivate().getEncoded());
		}
		StandInAgent agent = new StandInAgent(Integer.parseInt(args[0]), new File(args[1]), keys);
		System.out.println("stand-in agent on 127.0.0.1:" + agent.getPort());
		agent.run();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				current = socket;
				serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
			} catch (IOException | GeneralSecurityException e) {
				// the connection ends; the next one is served
			}
		}
	}

	/**
	 * Stops listening, drops the connection being served and stops the MariaDB instances still
	 * running.
	 */
	public void close() throws IOException {
		server.close();
		Socket socket = current;
		if (socket != null)
			socket.close();
		for (String id : instances.keySet())
			stopInstance(id);
	}

	private static MasterProto.MasterMessage read(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return MasterProto.MasterMessage.parseFrom(data);
	}

	private static void write(DataOutputStream out, MasterProto.MasterMessage.Builder msg) throws IOException {
		byte[] data = msg.build().toByteArray();
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	private static MasterProto.MasterMessage.Builder response(CommonProto.CommandResponse.eResponse r) {
		return MasterProto.MasterMessage.newBuilder()
				.setCommandResponse(CommonProto.CommandResponse.newBuilder().setResponse(r));
	}

	private static MasterProto.MasterMessage.Builder log(String text) {
		return MasterProto.MasterMessage.newBuilder().setLogMessage(CommonProto.LogMessage.newBuilder().setText(text));
	}

	private void serve(DataInputStream in, DataOutputStream out) throws IOException, GeneralSecurityException {
		MasterProto.MasterMessage msg = read(in);
		if (!msg.hasAuthChallenge())
			return;
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(msg.getAuthChallenge().getNonce().toByteArray());
		RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
		String os = System.getProperty("os.name", "");
		write(out, MasterProto.MasterMessage.newBuilder().setAuthResponse(MasterProto.AuthResponse.newBuilder()
				.setModulus(ByteString.copyFrom(pub.getModulus().toByteArray()))
				.setPublicExponent(pub.getPublicExponent().longValue())
				.setSignature(ByteString.copyFrom(signer.sign()))
				.setSystemVersionInfo(CommonProto.SystemVersionInfo.newBuilder().setOsFlags(
						os.startsWith("Windows") ? CommonProto.SystemVersionInfo.OsFlags.Windows
								: os.startsWith("Linux") ? CommonProto.SystemVersionInfo.OsFlags.Linux
										: CommonProto.SystemVersionInfo.OsFlags.Unknown))));

		while (true) {
			msg = read(in);
			if (msg.hasGetDevices()) {
				DeviceProto.DeviceInfo device = describeImage();
				write(out, device == null ? response(CommonProto.CommandResponse.eResponse.REQUEST_ERROR)
						: MasterProto.MasterMessage.newBuilder().setDeviceList(DeviceProto.DeviceList.newBuilder().addDevices(device)));
			} else if (msg.hasBackupRequest()) {
				DeviceProto.DeviceInfo device = deviceFor(msg.getBackupRequest());
				if (device == null) {
					write(out, response(CommonProto.CommandResponse.eResponse.REQUEST_ERROR));
					continue;
				}
				byte[] sessionKey = new byte[16];
				new SecureRandom().nextBytes(sessionKey);
				// No change tracking here: every backup after the seed needs the checksums.
				write(out, MasterProto.MasterMessage.newBuilder().setBackupRequestReply(BackupProto.BackupRequestReply.newBuilder()
						.setNewSessionKey(ByteString.copyFrom(sessionKey))
						.setFsNumBlocks(device.getFilesystem().getNumBlocks())
						.setFsNumAllocatedBlocks(device.getFilesystem().getNumAllocatedBlocks())
						.setNeedMd5S(true)));
			} else if (msg.hasBackupStart()) {
				DeviceProto.DeviceInfo device = deviceFor(msg.getBackupStart());
				if (device == null)
					write(out, response(CommonProto.CommandResponse.eResponse.REQUEST_ERROR));
				else
					streamBlocks(device, out);
			} else if (msg.hasRestoreFiles()) {
				restoreFiles(msg.getRestoreFiles(), in, out);
			} else if (msg.hasMysqlInstanceSetup()) {
				String id = startInstance(msg.getMysqlInstanceSetup());
				write(out, id == null ? response(CommonProto.CommandResponse.eResponse.REQUEST_ERROR)
						: MasterProto.MasterMessage.newBuilder().setMysqlInstance(MasterProto.MySQLInstance.newBuilder().setInstanceId(id)));
			} else if (msg.hasMysqlInstanceTeardown()) {
				write(out, response(stopInstance(msg.getMysqlInstanceTeardown().getInstanceId())
						? CommonProto.CommandResponse.eResponse.REQUEST_FINISHED : CommonProto.CommandResponse.eResponse.REQUEST_ERROR));
			} else {
				write(out, response(CommonProto.CommandResponse.eResponse.REFUSED_UNKNOWN));
			}
		}
	}

	/**
	 * The image as a device: an ext2/3 file system (by its superblock) or else a volume of unknown
	 * content in 4096-byte blocks. Null when the image cannot be read.
	 */
	private DeviceProto.DeviceInfo describeImage() {
		if (!image.isFile() || !image.canRead())
			return null;
		long size = image.length();
		DeviceProto.ContentType content = DeviceProto.ContentType.ContentUnknown;
		int blockSize = DEFAULT_BLOCK_SIZE;
		long numBlocks = (size + blockSize - 1) / blockSize;
		long allocated = numBlocks;
		try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
			if (size >= 2048) {
				ByteBuffer sb = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
				f.seek(1024);
				f.readFully(sb.array());
				if ((sb.getShort(56) & 0xffff) == 0xEF53) {
					content = DeviceProto.ContentType.ContentExt3;
					blockSize = 1024 << sb.getInt(24);
					numBlocks = sb.getInt(4) & 0xffffffffL;
					allocated = numBlocks - (sb.getInt(12) & 0xffffffffL);
				}
			}
		} catch (IOException e) {
			return null;
		}
		String path = image.getAbsolutePath();
		return DeviceProto.DeviceInfo.newBuilder()
				.setDeviceType(DeviceProto.DeviceType.DeviceTypeVolume)
				.setContentType(content)
				.setContentId(UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString())
				.setDevicePath(path)
				.setDeviceSize(size)
				.setFilesystem(DeviceProto.FileSystemProperties.newBuilder()
						.setBlockSize(blockSize).setNumBlocks(numBlocks).setNumAllocatedBlocks(allocated).addMountPoints(path))
				.build();
	}

	private DeviceProto.DeviceInfo deviceFor(BackupProto.BackupRequest request) {
		DeviceProto.DeviceInfo device = describeImage();
		return device != null && device.getContentId().equals(request.getDeviceId()) ? device : null;
	}

	/**
	 * Every block of the image in order, the last one padded with zeros, then REQUEST_FINISHED.
	 */
	private void streamBlocks(DeviceProto.DeviceInfo device, DataOutputStream out) throws IOException {
		int blockSize = device.getFilesystem().getBlockSize();
		long count = (device.getDeviceSize() + blockSize - 1) / blockSize;
		write(out, log("sending " + count + " blocks of " + blockSize + " bytes from " + device.getDevicePath()));
		try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
			byte[] block = new byte[blockSize];
			for (long n = 0; n < count; n++) {
				java.util.Arrays.fill(block, (byte) 0);
				int got = 0;
				int r;
				while (got < blockSize && (r = f.read(block, got, blockSize - got)) > 0)
					got += r;
				write(out, MasterProto.MasterMessage.newBuilder().setBlock(
						BackupProto.Block.newBuilder().setBlockNumber(n).setData(ByteString.copyFrom(block))));
			}
		}
		write(out, response(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED));
	}

	/**
	 * Accepts the request when the destination can be made, then writes each FileData under it
	 * until the empty one (a file already there is kept unless told to overwrite), and answers
	 * REQUEST_FINISHED, or REQUEST_ERROR when a write failed.
	 */
	private void restoreFiles(BackupProto.RestoreFilesRequest request, DataInputStream in, DataOutputStream out) throws IOException {
		File dest = new File(request.getDestinationPath());
		if (!dest.isDirectory() && !dest.mkdirs()) {
			write(out, response(CommonProto.CommandResponse.eResponse.REQUEST_ERROR));
			return;
		}
		write(out, response(CommonProto.CommandResponse.eResponse.REQUEST_OK));
		boolean ok = true;
		// Each file's first piece decides whether it is written; later pieces append.
		Map<String, Boolean> written = new HashMap<String, Boolean>();
		while (true) {
			BackupProto.FileData file = read(in).getFileData();
			if (!file.hasPath())
				break;
			File target = new File(dest, file.getPath());
			try {
				if (file.getDirectory()) {
					if (!target.isDirectory() && !target.mkdirs())
						ok = false;
					continue;
				}
				Boolean append = written.get(file.getPath());
				if (append == null) {
					written.put(file.getPath(), request.getOverwriteExisting() || !target.exists());
					if (!written.get(file.getPath()))
						continue;
					target.getParentFile().mkdirs();
				} else if (!append) {
					continue;
				}
				try (OutputStream o = new FileOutputStream(target, append != null)) {
					file.getData().writeTo(o);
				}
			} catch (IOException e) {
				ok = false;
			}
		}
		write(out, response(ok ? CommonProto.CommandResponse.eResponse.REQUEST_FINISHED
				: CommonProto.CommandResponse.eResponse.REQUEST_ERROR));
	}

	/**
	 * Starts mariadbd over the data directory on 127.0.0.1 and the given port and waits until it
	 * accepts connections. Returns the instance's id, or null when it did not come up.
	 */
	private String startInstance(MasterProto.MySQLInstanceSetup setup) {
		File dataDir = new File(setup.getDataDir());
		File tempDir = setup.hasTempDir() ? new File(setup.getTempDir()) : dataDir;
		String binary = "/usr/sbin/mariadbd";
		for (String sub : new String[] { "sbin/mariadbd", "bin/mariadbd" })
			if (setup.hasBaseDir() && new File(setup.getBaseDir(), sub).canExecute())
				binary = new File(setup.getBaseDir(), sub).getPath();
		List<String> cmd = new ArrayList<String>();
		cmd.add(binary);
		cmd.add("--no-defaults");
		cmd.add("--datadir=" + dataDir.getAbsolutePath());
		cmd.add("--port=" + setup.getPortNumber());
		cmd.add("--bind-address=127.0.0.1");
		cmd.add("--socket=" + new File(tempDir, "mariadbd.sock").getAbsolutePath());
		cmd.add("--pid-file=" + new File(tempDir, "mariadbd.pid").getAbsolutePath());
		cmd.add("--tmpdir=" + tempDir.getAbsolutePath());
		cmd.add("--plugin-load-add=ha_federatedx");
		cmd.add("--user=" + System.getProperty("user.name"));
		if (setup.hasInnodbFilePerTable())
			cmd.add("--innodb-file-per-table=" + setup.getInnodbFilePerTable());
		if (setup.hasInnodbDataFilePath())
			cmd.add("--innodb-data-file-path=" + setup.getInnodbDataFilePath());
		if (setup.hasInnodbLogFileSize())
			cmd.add("--innodb-log-file-size=" + setup.getInnodbLogFileSize());
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(tempDir, "mariadbd.log"))).start();
			long end = System.currentTimeMillis() + 60000;
			while (p.isAlive() && System.currentTimeMillis() < end) {
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(), setup.getPortNumber())) {
					String id = UUID.nameUUIDFromBytes((dataDir.getAbsolutePath() + ":" + setup.getPortNumber())
							.getBytes(StandardCharsets.UTF_8)).toString();
					instances.put(id, p);
					return id;
				} catch (IOException notYet) {
					Thread.sleep(200);
				}
			}
			p.destroyForcibly();
		} catch (IOException e) {
			// no instance
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	private boolean stopInstance(String id) {
		Process p = instances.remove(id);
		if (p == null)
			return false;
		p.destroy();
		try {
			if (!p.waitFor(60, TimeUnit.SECONDS))
				p.destroyForcibly().waitFor();
		} catch (InterruptedException e) {
			p.destroyForcibly();
			Thread.currentThread().interrupt();
		}
		return true;
	}
}
