package com.garralin.dataserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.dataserver.complete.UploadCallback;
import com.garralin.dataserver.poll.PollStatusCheck;
import com.garralin.dataserver.upload.UploadTask;
import com.garralin.dataserver.upload.impl.RegionDataUploadTask;
import com.garralin.dataserver.upload.impl.ShapeDataUploadTask;
import com.garralin.dataserver.upload.impl.TextVectorDataUploadTask;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Stands in for the host application that loads this module: boots the context and runs one
 * upload. Arguments: kind (shape, region or text), file, meta JSON. It prints what the callback
 * gets and exits with 0 when the import succeeded.
 */
@SpringBootApplication(scanBasePackages = "com.garralin")
public class DataServerApplication {

    /**
     * Any kind other than "shape" or "region" runs the text vector import, so a mistyped kind is
     * not rejected.
     */
    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(DataServerApplication.class);
        // Capacity 1 holds the single result of this run; add throws IllegalStateException if a
        // second result arrives before take.
        BlockingQueue<JSONObject> results = new ArrayBlockingQueue<>(1);
        // The same callback serves success and failure, so take returns whichever fires.
        UploadCallback callback = results::add;
        File file = new File(args[1]);
        UploadTask task;
        if ("shape".equals(args[0])) {
            task = new ShapeDataUploadTask(file, args[2], callback, callback);
        } else if ("region".equals(args[0])) {
            task = new RegionDataUploadTask(file, args[2], callback, callback);
        } else {
            task = new TextVectorDataUploadTask(file, args[2], callback, callback);
        }
        // This parse runs outside the try, so malformed meta JSON ends main with an exception, not
        // exit code 1. A meta without "name" sets null.
        task.setName(JSON.parseObject(args[2]).getString("name"));
        // Starts at 1 so any exception from upload or take exits non-zero.
        int code = 1;
        try {
            task.upload();
            JSONObject result = results.take();
            System.out.println(result.toJSONString());
            // Only an explicit failure status gives 1; any other status, or none, exits 0.
            code = PollStatusCheck.RESPONSE_STATUS_FAILURE.equals(result.getString("status")) ? 1 : 0;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        int exitCode = code;
        // Closes the context first, then ends the JVM with the code the generator returns.
        System.exit(SpringApplication.exit(context, () -> exitCode));
    }
}
