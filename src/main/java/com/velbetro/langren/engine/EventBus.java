/*
 * Process-wide publish/subscribe bus: post hands any object to every current subscriber, and
 * observe returns a stream filtered to one class, so producers and consumers share only the event
 * types.
 */
package com.velbetro.langren.engine;

import com.velbetro.langren.utils.LogUtil;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 *
 * @描述 RxBus消息传递处理
 */

public class EventBus {
    private static EventBus mInstance;
    private Subject<Object, Object> _busSubject;//用于给订阅者发送数据
    private EventBus() {
        // PublishSubject delivers only events posted after a subscriber joins, with no replay; the
        // SerializedSubject wrapper keeps onNext calls from different threads from overlapping.
        _busSubject = new SerializedSubject<>(PublishSubject.create());
    }

    /**
     * 单例
     * @return bus
     */
    public static EventBus getInstance(){
        if (mInstance == null){
            synchronized (EventBus.class){
                if (mInstance == null){
                    mInstance = new EventBus();
                }
            }
        }
        return mInstance;
    }

    /**
     * 提供了一个新的事件,作为观察者 要向订阅者传递的内容
     * @param o o
     */
    public void post(Object o) {
        LogUtil.logWay("消息数据:"+o);
      try{
          _busSubject.onNext(o);
      }catch (Exception e){
          System.out.println("异常事件");
      }
    }

    /**
     * 根据传递的 eventType 类型返回特定类型(eventType)的 被观察者
     * @param eventType 用于传递消息的类型
     * @param <T> 泛型标记
     * @return 被观察者
     */
    public  <T> Observable<T> observe(Class<T> eventType) {
        // ofType keeps events that are instances of eventType, subclasses included, and casts
        // them.
        return _busSubject.ofType(eventType);
    }
}
