/*
 * Runs this node's periodic jobs, each handed to Spring's async executor: queue polling, expiry
 * cleanup, daily credit top-ups, credit grants for recent payments and resetting stalled
 * transfers. The configured serviceNumber decides the role. Node 1 runs the credit and timeout
 * jobs, any other non-null number runs cleanup, and queue polling runs on every node.
 */
package com.yh.dl.musicDownload;

import com.yh.dl.musicDownload.model.MusicDownload;
import com.yh.dl.musicDownload.service.MusicDownloadService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class task {
    @Autowired
    private MusicDownloadService musicDownloadService;
    /**
     * Identifies this node. It is compared with 1 to choose which jobs run, and it is used to
     * count and start this node's transfers.
     */
    @Value("${serviceNumber}")
    private Integer serviceNumber;
    /**
     * Upper bound on the transfers this node runs at once.
     */
    @Value("${taskSize}")
    private Integer taskSize;
    @Value("${serviceType}")
    private String serviceType;

    @Async
    @Scheduled(cron = "0/3 * * * * ?")
    public void configureTasks() {
        List<MusicDownload> list = musicDownloadService.getInTransitQueue(serviceType);
        if (!list.isEmpty()){
            Long l = musicDownloadService.getTransferringAndDepositingCountByServiceNumber(serviceNumber);
            // At most one queued item starts per 3-second tick. For example, with taskSize 3 and
            // two running the first item starts; with three running nothing does.
            if (l < taskSize){
                musicDownloadService.processBuilder(list.get(0),serviceNumber);
            }
        }
    }
    @Async
    @Scheduled(cron = "0 0/10 * * * ?")
    public void deleteDataTasks() {
        if (serviceNumber!= null && serviceNumber != 1){
            // Rows come back only after their expiration time has passed, and each is then removed
            // through deleteDataGQ.
            List<MusicDownload> list = musicDownloadService.getDeleteData(serviceNumber);
            for (MusicDownload m : list) {
                musicDownloadService.deleteDataGQ(m);
            }
        }
    }
    @Async
    @Scheduled(cron = "0 1 0 * * ?", zone = "Asia/Shanghai")
    public void mdTasks() {
        if (serviceNumber != null && serviceNumber == 1){
            List<Map<String,Object>> vipUserList =  musicDownloadService.getUIdsIsVIP();
            for (Map<String,Object> uMap : vipUserList) {
                // The id and group_users values must arrive as Long objects for these casts, and
                // each user's credit must be non-null.
                Long id = (Long) uMap.get("id");
                Integer num = musicDownloadService.getUserRemainingTransferQuantityByID(id);
                // Groups 7, 8 and 6 add 5, 2 and 2, capped at 50. Group 9 adds 1, which cannot
                // pass 50 because the balance was below 50. For example, group 7 at 47 reaches 52
                // and is capped to 50. Other groups keep their balance, which is still written
                // back.
                if ((Long)uMap.get("group_users") == 7){
                    if (num <50){
                        num = num+5;
                        if (num >50){
                            num = 50;
                        }
                    }
                }else if ((Long)uMap.get("group_users") == 9){
                    if (num <50){
                        num = num+1;
                    }
                }else if ((Long)uMap.get("group_users") == 8){
                    if (num <50){
                        num = num+2;
                        if (num >50){
                            num = 50;
                        }
                    }
                }else if ((Long)uMap.get("group_users") == 6){
                    if (num <50){
                        num = num+2;
                        if (num >50){
                            num = 50;
                        }
                    }
                }
                musicDownloadService.addDLNum(id,num);
            }

        }
    }
    @Async
    @Scheduled(cron = "0/60 * * * * ?")
    public void orderTask() {
        if (serviceNumber != null && serviceNumber ==1){
            List<Long> ids =  musicDownloadService.getUIdByOrder();
            for (Long i : ids) {
                Integer num = musicDownloadService.getUserRemainingTransferQuantityByID(i);
                // A balance below 7 is set to 7, not raised by 7, so repeated runs for the same
                // payment inside the 240-second window do not stack. For example, 3 becomes 7 and
                // 10 stays 10.
                if (num < 7){
                    musicDownloadService.addDLNum(i,7);
                }
            }
        }
    }
    @Async
    @Scheduled(cron = "0 0/10 * * * ?")
    public void orderTimeOutTask() {
        if (serviceNumber != null && serviceNumber ==1){
            musicDownloadService.upDateTimeOutTask();
        }
    }
}
