/*
 * Wraps one DatagramSocket, bound to an ephemeral local port when the object is built, that sends
 * byte arrays to a fixed port and blocks to read text datagrams; disconnect closes this shared
 * socket, after which both calls fail.
 */
package cn.jalnevan.passport.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * UDP链接的辅助类
 */
@SuppressWarnings("FieldCanBeLocal")
public class UDPConnecter {
    /**
     * Created in the field initializer, which is why the constructor declares SocketException.
     */
    private DatagramSocket socket = new DatagramSocket();
    private int            serverPort;

    /**
     * 初始化UDP
     *
     * @param port 目标端口号
     * @throws SocketException 创建Socket错误
     */
    public UDPConnecter(int port) throws SocketException {
        this.serverPort = port;
    }

    /**
     * 接收UDP客户端发来的消息。此方法会阻塞，直到接收到消息
     *
     * @return 返回字符串类型的数据（消息）
     * @throws IOException 接收数据发生错误
     */
    public String processReceive() throws IOException {
        byte[] dataBuff = new byte[10240];
        DatagramPacket packet = new DatagramPacket(dataBuff, dataBuff.length);
        socket.receive(packet);
        // Decodes only the received length with the platform default charset; a datagram longer
        // than the 10240-byte buffer arrives truncated.
        return new String(packet.getData(), packet.getOffset(), packet.getLength());
    }

    /**
     * 向UDP客户端主动发送消息。数据会被放入固定长度（10240字节）的缓冲区后发送
     *
     * @param datagram 要发送的数据（消息）
     * @throws IOException 发送时产生的IO错误
     */
    public void processSend(byte[] datagram) throws IOException {
        byte[] tempDat = new byte[10240];
        // A datagram over 10240 bytes makes arraycopy throw IndexOutOfBoundsException; shorter
        // ones are zero-padded, so every packet sent is 10240 bytes long.
        System.arraycopy(datagram, 0, tempDat, 0, datagram.length);
        DatagramPacket packet = new DatagramPacket(tempDat, tempDat.length, InetAddress.getByName("0.0.0.0"), serverPort);
        socket.send(packet);
    }

    /**
     * 断开UDP链接
     */
    public void disconnect() {
        socket.close();
    }
}
