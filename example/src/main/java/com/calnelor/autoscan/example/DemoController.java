/*
 * Sample controller for the starter's annotations. get lists two resource codes and takes its name
 * from @ApiOperation. create pairs a resource code with @SkipAuthorization. health skips
 * authentication and takes its request name from the name attribute of its mapping. The
 * class-level /orders prefixes every path.
 */
package com.calnelor.autoscan.example;

import com.calnelor.autoscan.component.ResourceInfo;
import com.calnelor.autoscan.component.SkipAuthentication;
import com.calnelor.autoscan.component.SkipAuthorization;

import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/orders")
public class DemoController {

    @ApiOperation("查询订单")
    @ResourceInfo({"order", "order.view"})
    @GetMapping("/{id}")
    public String get(@PathVariable String id) {
        return "order " + id;
    }

    @ResourceInfo("order.edit")
    @SkipAuthorization
    @PostMapping
    public String create(@RequestBody String order) {
        return "created " + order;
    }

    @SkipAuthentication
    @GetMapping(value = "/health", name = "订单服务健康检查")
    public String health() {
        return "ok";
    }
}
