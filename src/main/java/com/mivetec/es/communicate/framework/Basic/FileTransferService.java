/*
 * Runs peer-to-peer file transfers over the engine's message channel, on both the sending and the
 * receiving side. A send starts with beginSendFile, which records a TransferingProject and
 * announces it. The peer answers with beginReceiveFile or rejectFile, and on acceptance the sender
 * streams chunks one at a time, each finished write scheduling the next on a single-thread
 * executor. Incoming chunks are appended to a local file and reported as progress. The shared
 * transferingProjects map, keyed by project id, holds every live project in either direction;
 * cancels, peer cancels and peer-offline notices remove entries, and removal is also what stops a
 * running send chain.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.core.SendCallback;
import com.mivetec.es.communicate.framework.FileEventListener;
import com.mivetec.es.communicate.framework.IFileOutter;
import com.mivetec.es.communicate.framework.model.SendingFileParas;
import com.mivetec.es.communicate.framework.model.TransferingProject;
import com.mivetec.es.communicate.proto.CancleFileTransferMessage;
import com.mivetec.es.communicate.proto.FilePackage;
import com.mivetec.es.communicate.proto.FileTransferMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.NotifyFriendOnOrOffline;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.RespSendFile;
import com.mivetec.es.communicate.proto.UserContract;
import com.mivetec.es.communicate.utils.CommonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Registered as the handler for every file message type and for contact and friend presence
 * notices, so it can drop transfers whose peer has gone.
 */
class FileTransferService extends AbstractBasicProcessor implements
        IFileOutter
{
    private Logger logger = Logger.getLogger(FileTransferService.class);
    /**
     * Optional, and every callback site checks it for null; without it the presence cases skip all
     * work, including removing projects.
     */
    FileEventListener fileEventListener;

    @Override
	public void setFileEventListener(FileEventListener fileEventListener)
    {
        this.fileEventListener = fileEventListener;
    }

    /**
     * One worker thread is shared by all projects, so chunk reads and sends never run at the same
     * time, and chunks of different projects interleave in queue order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written from the dispatcher thread and from the executor, hence the concurrent map. An entry
     * lives from announcement or request receipt until a cancel or peer loss; completion and
     * rejection do not remove it.
     */
    Map<String, TransferingProject> transferingProjects = new ConcurrentHashMap<String, TransferingProject>();

    public FileTransferService(RapidPassiveEngineImpl engine)
    {
        super(engine);
    }

    @Override
	public final void register(MessageDispatcher dispatcher)
    {
        // The base registration runs first; then this one instance is registered once per type,
        // and handleMessage tells them apart by switching on the header's type.
        super.register(dispatcher);

        dispatcher.registerHandler(MessageType.FILE_PACKAGE.getType(), this);
        dispatcher.registerHandler(MessageType.FILE_REJECT_OR_ACCEPT_REQ
                .getType(), this);
        dispatcher.registerHandler(MessageType.FILE_TRANSFER.getType(), this);
        dispatcher.registerHandler(MessageType.FILE_CANCEL_SEND.getType(), this);
        dispatcher.registerHandler(MessageType.FILE_CANCEL_RECEIVE.getType(),
                this);
        dispatcher.registerHandler(MessageType.CONTACT_OFFLINE.getType(), this);
        dispatcher.registerHandler(MessageType.FRIEND_ONLINE_NOTIFY.getType(),
                this);
    }

    @Override
	public final void handleMessage(Header header, ByteBuf buffer)
    {
        super.handleMessage(header, buffer);
        MessageType messageType = MessageType
                .getMessageTypeByCode(header.getMessageType());
        TransferingProject transferingProject;

        // Any exception from decoding or file I/O in a case is caught at the bottom and only
        // printed, so one bad message does not reach the dispatcher; types with no case fall
        // through and are ignored.
        try
        {
            switch (messageType)
            {
                case FILE_TRANSFER:
                    // Receiver side: the peer announced a file, so a project is stored under the
                    // sender's project id, where later packages and the accept or reject reply
                    // will look it up.
                    FileTransferMessage ftm = new FileTransferMessage();
                    ftm.setHeader(header);
                    ftm.deserialize(buffer);
                    logger.error(ftm.getOriginPath());
                    TransferingProject tp = new TransferingProject(
                            ftm.getProjectID(), ftm.getOriginPath(),
                            header.getUserID(), header.getDestUserID(),
                            ftm.getTotalSize(), ftm.getComment());
                    this.transferingProjects.put(tp.getProjectId(), tp);

                    if (this.fileEventListener != null)
                        this.fileEventListener.fileRequestReceived(tp);

                    return;

                case FILE_PACKAGE:
                    FilePackage filePackage = new FilePackage();
                    filePackage.setHeader(header);
                    filePackage.deserialize(buffer);

                    // The save path read here is set by beginReceiveFile, which runs before the
                    // accept reply and therefore before any package for this project can arrive.
                    transferingProject = this.transferingProjects
                            .get(filePackage.getProjectID());
                    File dir = new File(transferingProject.getLocalSavePath());
                    // Directory and name are joined by plain concatenation, so a save path
                    // "/tmp/in/" with file "C:\docs\a.txt" gives "/tmp/in/a.txt", while "/tmp/in"
                    // would give "/tmp/ina.txt".
                    File file = new File(transferingProject.getLocalSavePath()
                            + baseName(transferingProject.getFileName()));

                    if (!dir.exists())
                        dir.mkdirs();
                    if (!file.exists())
                        file.createNewFile();

                    // The file is opened in append mode and closed after every chunk, so chunks
                    // must arrive in order, and an existing file of the same name is extended
                    // rather than replaced.
                    FileOutputStream fos = new FileOutputStream(file, true);
                    fos.write(filePackage.getData());
                    fos.close();
                    // Running total of received bytes: after chunks of 4096 and 1808 bytes it is
                    // 5904.
                    transferingProject.setTransferSize(transferingProject
                            .getTransferSize()
                            + filePackage.getData().length);

                    if (this.fileEventListener != null)
                        this.fileEventListener.fileSendedProgress(
                                transferingProject.getProjectId(),
                                transferingProject.getFileSize(),
                                transferingProject.getTransferSize());

                    // Completion needs exact equality, so it fires once, when the received total
                    // reaches the announced size; a total that passes it never reports completion.
                    if (transferingProject.getFileSize() == transferingProject
                            .getTransferSize()
                            && this.fileEventListener != null)
                        this.fileEventListener.fileTransCompleted(transferingProject
                                .getProjectId());

                    return;

                case FILE_REJECT_OR_ACCEPT_REQ:
                    RespSendFile respSendFile = new RespSendFile();
                    respSendFile.setHeader(header);
                    respSendFile.deserialize(buffer);

                    // Only an agree byte of 1 counts as acceptance. Any other value is a
                    // rejection, which sends nothing further and leaves the project in the map.
                    boolean accept = respSendFile.getAgree() == 1;
                    final String projectId = respSendFile.getProjectID();

                    // The first chunk is produced on the executor rather than the dispatcher
                    // thread; from then on each write completion queues the next one.
                    if (accept)
                        this.executor.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                FileTransferService.this.sendNextFilePackage(projectId);

                            }
                        });

                    if (this.fileEventListener != null)
                    {
                        transferingProject = this.transferingProjects
                                .get(respSendFile.getProjectID());
                        this.fileEventListener.fileResponseReceived(
                                transferingProject, accept);
                    }

                    return;

                case FILE_CANCEL_SEND:
                    CancleFileTransferMessage cftm1 = new CancleFileTransferMessage();
                    cftm1.setHeader(header);
                    cftm1.deserialize(buffer);

                    // The sender cancelled, so later packages for this id find no project. An
                    // inner error of 0 means an active cancel; any other value means a failure
                    // inside the peer.
                    this.transferingProjects.remove(cftm1.getProjectID());

                    if (this.fileEventListener != null)
                        this.fileEventListener.fileTransDisruptted(cftm1
                                .getProjectID(), cftm1.getInnerError() == 0 ? FileEventListener.FileTransDisrupttedType.ActiveCancel
                                : FileEventListener.FileTransDisrupttedType.DestInnerError,
                                cftm1.getCause());

                    return;

                case FILE_CANCEL_RECEIVE:
                    CancleFileTransferMessage cftm2 = new CancleFileTransferMessage();
                    cftm2.setHeader(header);
                    cftm2.deserialize(buffer);

                    // The receiver cancelled. Removing the entry also ends this side's send chain,
                    // because sendNextFilePackage returns once the id is no longer mapped.
                    this.transferingProjects.remove(cftm2.getProjectID());

                    if (this.fileEventListener != null)
                        this.fileEventListener.fileTransDisruptted(cftm2
                                .getProjectID(), FileEventListener.FileTransDisrupttedType.DestCancel,
                                cftm2.getCause());

                    return;

                case CONTACT_OFFLINE:
                    // 联系人下线.
                    if (this.fileEventListener != null)
                    {
                        UserContract userContract = new UserContract();
                        userContract.deserialize(buffer);

                        // Only projects whose target is the departed user are dropped, so projects
                        // received from that user stay.
                        for (String projectId2 : this.getTransferingAbout(userContract
                                .getUserID()))
                        {
                            this.transferingProjects.remove(projectId2);
                            this.fileEventListener
                                    .fileTransDisruptted(
                                            projectId2,
                                            FileEventListener.FileTransDisrupttedType.DestOffline,
                                            "");
                        }
                    }
                    return;

                case FRIEND_ONLINE_NOTIFY:
                    // 联系人下线.
                    if (this.fileEventListener != null)
                        if (header.getMessageType() == MessageType.FRIEND_ONLINE_NOTIFY
                                .getType())
                            try
                            {
                                NotifyFriendOnOrOffline notifyFriendOnOrOffline = new NotifyFriendOnOrOffline();
                                notifyFriendOnOrOffline.deserialize(buffer);
                                int connected = notifyFriendOnOrOffline
                                        .getConnected();

                                // A connected value of 0 is handled like a contact going offline,
                                // and any other value leaves transfers untouched; the inner type
                                // check always passes inside this case.
                                if (connected == 0)
                                    for (String projectId2 : this
                                            .getTransferingAbout(notifyFriendOnOrOffline
                                                    .getFriendUserID()))
                                    {
                                        this.transferingProjects
                                                .remove(projectId2);
                                        this.fileEventListener
                                                .fileTransDisruptted(
                                                        projectId2,
                                                        FileEventListener.FileTransDisrupttedType.DestOffline,
                                                        "");
                                    }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                    return;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
	public void beginReceiveFile(String projectId, String localSavePath)
    {
        this.beginReceiveFile(projectId, localSavePath, true);
    }

    @Override
	public void beginReceiveFile(String projectId, String localSavePath,
            boolean start)
    {
        // Replies with agree byte 1 and the bytes already received, addressed to the project's
        // sender, which then starts streaming. The project must already be mapped from a
        // FILE_TRANSFER request.
        int messageId = CommonUtils.generateMessageId();
        TransferingProject tp = this.transferingProjects.get(projectId);
        tp.setLocalSavePath(localSavePath);

        RespSendFile rsf = new RespSendFile(this.getMaxLengthOfUserId(),
                messageId, this.getCurrentUserId(), tp.getSender(), (byte) 1,
                projectId, tp.getTransferSize(), "");
        this.sendPacket(new Packet(rsf, null));
    }

    @Override
	public String beginSendFile(String target, String localFilePath,
            SendingFileParas sendingParas, String comment)
    {
        // A random UUID names the project on both sides; the peer stores it from the request and
        // echoes it in every reply.
        String projectId = UUID.randomUUID().toString();
        // File.length returns 0 for a missing file, so in that case the announced size is 0.
        File file = new File(localFilePath);
        TransferingProject tp = null;

        if (sendingParas == null)
            sendingParas = new SendingFileParas();

        try
        {
            tp = new TransferingProject(projectId, localFilePath,
                    this.getCurrentUserId(), target, file.length(), comment);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        this.transferingProjects.put(projectId, tp);
        int messageId = CommonUtils.generateMessageId();
        FileTransferMessage ftm = null;

        // A null or empty target selects the constructor without a destination user; otherwise the
        // message is addressed to target.
        if (target == null || target.length() == 0)
            ftm = new FileTransferMessage(this.getMaxLengthOfUserId(),
                    messageId, this.getCurrentUserId(), localFilePath,
                    projectId, file.length(), comment);
        else
            ftm = new FileTransferMessage(this.getMaxLengthOfUserId(),
                    messageId, this.getCurrentUserId(), target, localFilePath,
                    projectId, file.length(), comment);

        this.sendPacket(new Packet(ftm, null));

        // The id is the caller's handle for later cancels and lookups. No data flows until the
        // peer's accept reply arrives.
        return projectId;
    }

    @Override
	public String beginSendFile(String target, String localFilePath,
            String comment)
    {
        return this.beginSendFile(target, localFilePath, null, comment);
    }

    @Override
	public void cancelAllTransfering()
    {
        // cancelTransfering removes entries while this loop runs, which the concurrent map's value
        // view tolerates. Each project produces one cancel message.
        Collection<TransferingProject> projects = this.transferingProjects
                .values();

        if (projects != null && projects.size() > 0)
            for (TransferingProject project : projects)
                this.cancelTransfering(project.getProjectId(), "");
    }

    @Override
	public void cancelTransfering(String projectId)
    {
        this.cancelTransfering(projectId, "");
    }

    @Override
	public void cancelTransfering(String projectId, String cause)
    {
        // Removing first also stops any running send chain at its next step; the project must
        // exist for the lines below.
        TransferingProject tp = this.transferingProjects.remove(projectId);
        MessageType messageType = MessageType.FILE_CANCEL_SEND;
        // A project without a target is addressed to "_0". If the target is the current user, this
        // side is the receiver, so the type flips to FILE_CANCEL_RECEIVE and goes back to the
        // sender; otherwise FILE_CANCEL_SEND goes to the target. The inner error byte 0 marks an
        // active cancel for the peer's handler.
        String destUserId = tp.getTarget() == null ? "_0" : tp.getTarget();

        if (destUserId.equals(this.getCurrentUserId()))
        {
            messageType = MessageType.FILE_CANCEL_RECEIVE;
            destUserId = tp.getSender();
        }

        CancleFileTransferMessage cftm = new CancleFileTransferMessage(this
                .getMaxLengthOfUserId(), CommonUtils.generateMessageId(),
                this.getCurrentUserId(), destUserId, messageType, cause,
                (byte) 0, projectId);
        this.sendPacket(new Packet(cftm, null));
    }

    @Override
	public void cancelTransferingAbout(String userId)
    {
        Collection<TransferingProject> projects = this.transferingProjects
                .values();

        if (projects != null && projects.size() > 0)
            for (TransferingProject project : projects)
                if (project.getTarget() != null && project.getTarget().equals(userId))
                    this.cancelTransfering(project.getProjectId(), "");
    }

    @Override
	public List<String> getTransferingAbout(String userId)
    {
        Collection<TransferingProject> projects = this.transferingProjects
                .values();
        List<String> r = new ArrayList<String>();

        if (projects != null && projects.size() > 0)
            for (TransferingProject project : projects)
                if (userId == null || userId.equals(project.getTarget()))
                    r.add(project.getProjectId());

        return r;
    }

    @Override
	public TransferingProject getTransferingProject(String projectId)
    {
        return this.transferingProjects.get(projectId);
    }

    @Override
	public void rejectFile(String projectId)
    {
        int messageId = CommonUtils.generateMessageId();
        TransferingProject tp = this.transferingProjects.get(projectId);

        // Replies with agree byte 0 and an empty reason; the project stays mapped on this side.
        RespSendFile rsf = new RespSendFile(this.getMaxLengthOfUserId(),
                messageId, this.getCurrentUserId(), tp.getSender(), (byte) 0,
                projectId, tp.getTransferSize(), "");
        this.sendPacket(new Packet(rsf, null));
    }

    @Override
	public void rejectFile(String projectId, String reason)
    {
        int messageId = CommonUtils.generateMessageId();
        TransferingProject tp = this.transferingProjects.get(projectId);

        // Same reply as the one-argument form, but it carries the given reason text.
        RespSendFile rsf = new RespSendFile(this.getMaxLengthOfUserId(),
                messageId, this.getCurrentUserId(), tp.getSender(), (byte) 0,
                projectId, tp.getTransferSize(), reason);
        this.sendPacket(new Packet(rsf, null));
    }

    /**
     * Cuts off everything up to the later of the last '/' or '\', so both path styles from the
     * peer work: "C:\docs\a.txt" gives "a.txt", "x/y/b.bin" gives "b.bin", and a name with no
     * separator, or null, comes back unchanged.
     */
    private static String baseName(String name)
    {
        if (name == null)
            return name;
        int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return i >= 0 ? name.substring(i + 1) : name;
    }

    /**
     * Sends one chunk and arranges for the next. It runs only on the executor, so this is the only
     * place chunks are read, and a project that has been removed ends the chain quietly.
     */
    private void sendNextFilePackage(String projectId)
    {
        final TransferingProject project = this.transferingProjects
                .get(projectId);
        if (project == null)
            return;
        // Locks the project while its next chunk and index are read, so the package is built from
        // one consistent step.
        synchronized (project)
        {
            FilePackage filePackage;

            if (project != null)
            {
                try
                {
                    // Reading advances the project's position; null or empty data means nothing is
                    // left.
                    byte[] datas = project.getNextData();
                    if (datas != null && datas.length > 0)
                    {
                        // The index is narrowed to a byte, so values above 127 wrap: 200 becomes
                        // -56.
                        if (project.getTarget() == null
                                || project.getTarget().length() == 0)
                            filePackage = new FilePackage(this
                                    .getMaxLengthOfUserId(), CommonUtils
                                    .generateMessageId(), this
                                    .getCurrentUserId(), datas,
                                    (byte) project.getIndex(), projectId);
                        else
                            filePackage = new FilePackage(this
                                    .getMaxLengthOfUserId(), CommonUtils
                                    .generateMessageId(), this
                                    .getCurrentUserId(), project.getTarget(),
                                    datas, (byte) project.getIndex(), projectId);

                        Packet packet = new Packet(filePackage, null);

                        // once this package is written, report progress and queue the next one
                        packet.channelFutureListener = new SendCallback(
                                projectId)
                        {
                            @Override
                            public void operationComplete(ChannelFuture future)
                                    throws Exception
                            {
                                String projectId = this.projectId;
                                TransferingProject project = FileTransferService.this.transferingProjects
                                        .get(projectId);

                                if (FileTransferService.this.fileEventListener != null)
                                    try
                                    {
                                        FileTransferService.this.fileEventListener
                                                .fileSendedProgress(
                                                        projectId,
                                                        project.getFileSize(),
                                                        project
                                                                .getTransferSize());
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                // Queued rather than called directly, so the next read runs on the
                                // executor and not on the channel's callback thread, keeping one
                                // chunk in flight per project.
                                FileTransferService.this.executor
                                        .execute(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                FileTransferService.this.sendNextFilePackage(projectId);
                                            }
                                        });
                            }
                        };
                        this.sendPacket(packet);
                    }
                    else
                    {
                        // An empty chunk marks the end of the file; the last progress report was
                        // already made by the final write's callback.
                        if (datas.length == 0 && this.fileEventListener != null)
                            this.fileEventListener.fileTransCompleted(projectId);
                    }
                }
                catch (IOException e)
                {
                    // A read failure reports an inner error to the listener but leaves the project
                    // in the map.
                    e.printStackTrace();

                    if (this.fileEventListener != null)
                        this.fileEventListener
                                .fileTransDisruptted(
                                        projectId,
                                        FileEventListener.FileTransDisrupttedType.InnerError,
                                        e.getMessage());
                }
            }
        }
    }
}
