package com.garralin.dataserver;

import com.garralin.dataserver.process.handler.DataHandler;
import com.garralin.dataserver.process.manager.impl.RegionDataHandlerManager;
import com.garralin.dataserver.process.manager.impl.ShapeDataHandlerManager;
import com.garralin.dataserver.process.manager.impl.TextVectorDataHandlerManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Scope;

/**
 * 数据服务模块配置：入库管理器及其处理流程
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
public class DataServerConfiguration {

    @Autowired
    private ApplicationContext context;

    /**
     * Prototype scope: every lookup builds a new manager and fetches its handlers from the context
     * again. Whether handlers are shared depends on their own scope.
     */
    @Bean
    @Scope("prototype")
    public ShapeDataHandlerManager shapeDataHandlerManager() {
        ShapeDataHandlerManager manager = new ShapeDataHandlerManager();
        // The chain keeps the listed order: checks and parsing before register and engine, with
        // metaDataSupply last.
        manager.setHandlerChain(chain("shapeZipChecker", "gShapeDataInfoParser", "gShapeContentChecker",
                "gShapeDataRegister", "gShapeDataEngine", "metaDataSupply"));
        return manager;
    }

    @Bean
    @Scope("prototype")
    public RegionDataHandlerManager regionDataHandlerManager() {
        RegionDataHandlerManager manager = new RegionDataHandlerManager();
        // Region data adds regionContentChecker after the text check and regionDataMatcher after
        // the engine.
        manager.setHandlerChain(chain("textFileChecker", "regionDataInfoParser", "textContentChecker",
                "regionContentChecker", "regionDataRegister", "regionDataEngine", "regionDataMatcher", "metaDataSupply"));
        return manager;
    }

    @Bean
    @Scope("prototype")
    public TextVectorDataHandlerManager textVectorDataHandlerManager() {
        TextVectorDataHandlerManager manager = new TextVectorDataHandlerManager();
        manager.setHandlerChain(chain("textFileChecker", "textVectorDataInfoParser", "textContentChecker",
                "vectorDataRegister", "vectorDataEngine", "metaDataSupply"));
        return manager;
    }

    /**
     * 按名称取出处理器，组成处理流程
     */
    private List<DataHandler> chain(String... names) {
        // getBean throws when a name is missing or is not a DataHandler, so a misspelled name
        // fails when the manager is created.
        List<DataHandler> chain = new ArrayList<>();
        for (String name : names) {
            chain.add(context.getBean(name, DataHandler.class));
        }
        return chain;
    }
}
