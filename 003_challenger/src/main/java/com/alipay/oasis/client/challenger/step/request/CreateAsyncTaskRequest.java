/*
 * Chainable holder for the type and configuration strings of an asynchronous task; both start null
 * and are stored unchecked.
 */
package com.alipay.oasis.client.challenger.step.request;

public class CreateAsyncTaskRequest {

    /**
     * 异步任务类型
     */
    private String taskType;

    /**
     * 异步任务配置
     */
    private String taskConfig;

    public String getTaskType() {
        return taskType;
    }

    public CreateAsyncTaskRequest setTaskType(String taskType) {
        this.taskType = taskType;
        return this;
    }

    public String getTaskConfig() {
        return taskConfig;
    }

    public CreateAsyncTaskRequest setTaskConfig(String taskConfig) {
        this.taskConfig = taskConfig;
        return this;
    }
}
