/*
 * Exposes the /musicDownload HTTP endpoints for a user's download queue and passes each request to
 * MusicDownloadService. Most endpoints wrap the result in ResponseResult, with state 200 for
 * success and 201 for a refused request. The userName parameter is turned by the service into a
 * user id or a credit balance. The main flow adds an album link, starts its transfer once the
 * balance covers its points, lists the user's rows with their download links, and serves finished
 * files from the local download folder.
 */
package com.yh.dl.musicDownload.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.yh.dl.ResponseResult;
import com.yh.dl.musicDownload.model.MusicDownload;
import com.yh.dl.musicDownload.model.MusicDownloadDTO;
import com.yh.dl.musicDownload.model.SearchDTO;
import com.yh.dl.musicDownload.service.MusicDownloadService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/musicDownload")
@CrossOrigin(origins = "*")
public class MusicDownloadController {
    @Autowired
    private MusicDownloadService dlService;
    /*
        下载API
     */
    @GetMapping("/dl")
    public ResponseResult DL(String qobuzURL) throws IOException {
        dlService.qobuzDl(qobuzURL);
        return new ResponseResult();
    }
    /*
        列表
     */
    @GetMapping("/list")
    public ResponseResult list(@RequestParam String userName,@RequestParam(defaultValue = "10") int pageSize,
                               @RequestParam(defaultValue = "1") int pageNum) {
        ResponseResult responseResult = new ResponseResult<>();
        Integer id = dlService.getUidByUserName(userName);
        // The id is null when no user matches userName and is passed on unchanged; pageSize
        // defaults to 10 and pageNum to 1.
        IPage<MusicDownload> page = dlService.list(id,pageSize, pageNum);
        List<MusicDownloadDTO> list = new ArrayList<>();
        for (MusicDownload m : page.getRecords()) {
            MusicDownloadDTO dto = new MusicDownloadDTO();
            BeanUtils.copyProperties(m,dto);
            // Number and schedule must be non-null, because toString is called on them to fill the
            // DTO's string fields.
            dto.setNumber(m.getNumber().toString());
            dto.setSchedule(m.getSchedule().toString());
            // Only rows in state "转存完成" get a download URL: service id 1 or 2 uses getOssUrl, 4
            // uses getM3Url4, 5 uses getM3Url5, and any other id leaves the URL unset.
            if (dto.getState().equals("转存完成")){
                if (m.getServiceId() == 2 || m.getServiceId() == 1){
                    dto.setDownloadUrl(dlService.getOssUrl(dto.getFileName()).toString());
                }else if (m.getServiceId() == 4) {
                    dto.setDownloadUrl(dlService.getM3Url4(dto.getFileName()).toString());
                }else if (m.getServiceId() == 5) {
                    dto.setDownloadUrl(dlService.getM3Url5(dto.getFileName()).toString());
                }
            }
            list.add(dto);
        }
        responseResult.setData(list);
        // Count is the total over all pages, not this page's size; for example, 23 rows with
        // pageSize 10 give 3 records on page 3 and a count of 23.
        responseResult.setCount(page.getTotal());
        responseResult.setMessage("查询成功");
        responseResult.setState(200);
        return responseResult;
    }
    /*
        删除
     */
    @PostMapping("/delete")
    public ResponseResult delete(String id) {
        ResponseResult responseResult = new ResponseResult<>();
        // A non-numeric id throws NumberFormatException before the service is called.
        dlService.delete(Long.parseLong(id));
        responseResult.setMessage("删除成功");
        responseResult.setState(200);
        return responseResult;
    }

    /*
        开始执行
     */
    @PostMapping("/startTransfer")
    public ResponseResult startTransfer(String id,String userName) {
        ResponseResult responseResult = new ResponseResult<>();
        // The balance i is null when no user matches userName, which leads to the refusal branch.
        Integer i = dlService.getUserRemainingTransferQuantity(userName);
        MusicDownload musicDownload = dlService.getOne(Long.parseLong(id));
        Integer n = musicDownload.getPoints();
        // The transfer starts only when the balance covers the row's points. For example, balance
        // 5 and points 3 start it and leave 2, while balance 2 returns state 201 and deducts
        // nothing.
        if (i != null && i >= n) {
            dlService.startTransfer(Long.parseLong(id));
            // The deduction runs after the start, so an exception from startTransfer leaves the
            // balance unchanged.
            dlService.musicDownloadMinusN(userName,n);
            responseResult.setMessage("执行成功扣除积分"+n);
            responseResult.setState(200);
        }else {
            responseResult.setMessage("本次扣除积分"+n+"，剩余积分不足");
            responseResult.setState(201);
        }
        return responseResult;
    }
    /*
        获取用户剩余额度
     */
    @GetMapping("/getUserRemainingTransferQuantity")
    public ResponseResult getUserRemainingTransferQuantity(String userName) {
        ResponseResult responseResult = new ResponseResult<>();
        Integer i = dlService.getUserRemainingTransferQuantity(userName);
        responseResult.setData(i);
        responseResult.setMessage("获取成功");
        responseResult.setState(200);
        return responseResult;
    }
    /*
        获取处理中队列数量
     */
    @GetMapping("/getNumberOfQueues")
    public ResponseResult getNumberOfQueues() {
        ResponseResult responseResult = new ResponseResult<>();
        Long i = dlService.getNumberOfQueues();
        responseResult.setData(i);
        responseResult.setMessage("获取成功");
        responseResult.setState(200);
        return responseResult;
    }
    @PostMapping("/extract")
    public ResponseResult extract(String url,String userName) {
        ResponseResult responseResult = new ResponseResult<>();
        String message = "";
        // Only a non-null url containing both ".qobuz.com/" and "/album/" is checked. A linkCheck
        // result of 1 means the link was added; any other value gives state 201.
        if (url.contains(".qobuz.com/")&&url.contains("/album/")){
            Integer id = dlService.getUidByUserName(userName);
            int i = dlService.linkCheck(url,id);
            if (i == 1){
                 message = "添加成功";
                responseResult.setState(200);
            }else {
                message = "链接分析失败，请在qobuz平台右下角切换区域为法国或日区";
                responseResult.setState(201);
            }
        }else {
            message = "链接不支持，请检查链接是否正确";
            responseResult.setState(201);
        }
        responseResult.setMessage(message);
        return responseResult;
    }

    @GetMapping("/download")
    public ResponseEntity<Resource> downloadFile(String id) throws MalformedURLException {
        String filename = dlService.getFileName(id);
        // The stored file name is resolved against the download folder, relative to the working
        // directory, and normalized.
        Path baseDir = Paths.get("./Qobuz Downloads/").toAbsolutePath().normalize();
        Path path = baseDir.resolve(filename).normalize();
        // A name that normalizes outside the folder, such as ../other.flac, or to the folder
        // itself answers 404 instead of serving a file.
        if (!path.startsWith(baseDir) || path.equals(baseDir)) {
            return ResponseEntity.notFound().build();
        }
        UrlResource resource = new UrlResource(path.toUri());

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                .body(resource);
    }

    @GetMapping("/search")
    public ResponseResult<List<SearchDTO>> search(String query, String platform, String region) {
        ResponseResult<List<SearchDTO>> responseResult = new ResponseResult<>();
        // Only data and message are filled here; no state is set.
        responseResult.setData(dlService.search(query,platform,region));
        responseResult.setMessage("搜索成功");
        return responseResult;
    }
}
