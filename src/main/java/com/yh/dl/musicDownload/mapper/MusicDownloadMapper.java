/*
 * Declares SQL for the users, music_download, audit_logs and payments tables on top of the
 * MyBatis-Plus base mapper for MusicDownload rows. Users are matched on their email column. Their
 * credit column is read, added to, subtracted from or overwritten. Other statements select expired
 * or stalled download rows and recent paid orders.
 */
package com.yh.dl.musicDownload.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.yh.dl.musicDownload.model.MusicDownload;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface MusicDownloadMapper extends BaseMapper<MusicDownload> {
    @Select("SELECT id FROM users WHERE email=#{userName}")
    Integer getUidByUserName (@Param("userName")String userName);
    @Select("SELECT credit FROM users WHERE email=#{userName}")
    Integer getUserRemainingTransferQuantity (@Param("userName") String userName);
    @Select("SELECT credit FROM users WHERE id='${id}'")
    Integer getUserRemainingTransferQuantityByID (@Param("id") Long id);
    /**
     * Subtracts n from the current credit with no lower bound, so callers check the balance first.
     */
    @Update("Update users SET credit = credit - '${n}'  WHERE email=#{userName}")
    void musicDownloadMinusN (@Param("userName")String userName,@Param("n")Integer n);
    @Update("Update users SET credit = credit + '${num}'  WHERE id='${uid}'")
    void musicDownloadAdd (@Param("uid")Integer uid,@Param("num")Integer num);
    @Select("select  * FROM music_download where service_id = #{serviceId} and expiration_time  < NOW() and (state = '转存完成' or state = '删除')")
    List<MusicDownload> getDeleteData(@Param("serviceId") Integer serviceId);
    @Select("SELECT * FROM users WHERE group_users != 2 ")
    List<Map<String,Object>> getUIdsIsVIP();
    /**
     * Overwrites credit with num instead of adding to it, so callers pass the final balance.
     */
    @Update("Update users SET credit  = ${num}  WHERE id=${id}")
    void addDLNum(@Param("id") Long id,@Param("num") Integer num);
    @Insert("INSERT INTO audit_logs (created_at, updated_at, type, correlation_id, ip, content, user_audit_logs) VALUES(NOW(),NOW(),'35','33806002-1725-4a21-9672-12baffeb72c9','0.0.0.0',#{content},#{uid})")
    void addLog(String content,Long uid);
    /**
     * The 240-second window covers several runs of a once-a-minute caller, so the same payment can
     * be returned more than once.
     */
    @Select("SELECT id   FROM payments  WHERE updated_at >= NOW() - INTERVAL 240 SECOND and status  = 1 and  product_type  = 1")
    List<Long> getUIdByOrder();
    /**
     * Rows stuck in "转存中" for more than an hour return to "中转队列中". Their start_time is reset, so
     * the hour is counted again from now.
     */
    @Update("Update music_download Set state = '中转队列中' ,  start_time = NOW()  where start_time  < NOW() - INTERVAL 1 HOUR AND state = '转存中'")
    void upDateTimeOutTask();
}
